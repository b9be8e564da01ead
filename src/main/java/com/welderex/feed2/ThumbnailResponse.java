package com.welderex.feed2;

import f.g.b.a.e.n;

import java.io.Serializable;
import java.util.List;

/**
 * Page of thumbnail entries with its index range and web-safe key.
 */
public final class ThumbnailResponse implements Serializable {

    @n
    private String thTyp;

    @n
    private String webSafeKey;

    @n
    private Long c;

    @n
    private Integer startIndex;

    @n
    private Integer endIndex;

    @n
    private Integer inc;

    @n
    private List<ThumbnailItem> thumbnailContainer;

    public ThumbnailResponse setWebSafeKey(String webSafeKey) {
        this.webSafeKey = webSafeKey;
        return this;
    }

    public ThumbnailResponse setThumbnailContainer(List<ThumbnailItem> thumbnailContainer) {
        this.thumbnailContainer = thumbnailContainer;
        return this;
    }

    /**
     * Reads field c. startIndex, inc and thTyp have no accessors here.
     */
    public Long getTotal() {
        return c;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    /**
     * Returns the stored list itself, or null if it was never set. Changes a caller makes to the
     * list show in this response.
     */
    public List<ThumbnailItem> getThumbnailContainer() {
        return thumbnailContainer;
    }

    public String getWebSafeKey() {
        return webSafeKey;
    }

}
