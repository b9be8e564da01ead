/*
 * Plain mutable holder for a draft's text and place details, read and written through getters and
 * setters; it does no validation of its own.
 */
package com.welderex.webviews;

public class PdfDraft {
    /**
     * Title and description start as empty strings, so they read as non-null until a setter stores
     * null; the place fields start as null.
     */
    private String title = "";
    private String description = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPreview(String storyPreview) {
    }

    /** AddLocationFragment keeps a place in a draft: its id, name and address. */
    private String placeId;
    private String name;
    private String address;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
