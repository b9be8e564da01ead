package com.welderex.webviews;

/**
 * Title and description start as empty strings rather than null until a setter changes them.
 */
public class PdfDraft {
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
}
