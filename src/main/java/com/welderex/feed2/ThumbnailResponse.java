/*
 * Holds one page of ThumbnailItem entries as the google-http-client parser fills it, mapping each
 * @Key field under its Java field name. getThumbnailContainer and getItems return the same list,
 * and getTotal returns the c field.
 */
package com.welderex.feed2;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

/**
 * Page of thumbnail entries with its index range and web-safe key.
 */
public final class ThumbnailResponse implements Serializable {

    @Key
    private String thTyp;

    @Key
    private String webSafeKey;

    /**
     * Exposed through getTotal; no setter here writes it.
     */
    @Key
    private Long c;

    @Key
    private Integer startIndex;

    @Key
    private Integer endIndex;

    @Key
    private Integer inc;

    @Key
    private List<ThumbnailItem> thumbnailContainer;

    public ThumbnailResponse setWebSafeKey(String webSafeKey) {
        this.webSafeKey = webSafeKey;
        return this;
    }

    public ThumbnailResponse setThumbnailContainer(List<ThumbnailItem> thumbnailContainer) {
        this.thumbnailContainer = thumbnailContainer;
        return this;
    }

    public Long getTotal() {
        return c;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public List<ThumbnailItem> getThumbnailContainer() {
        return thumbnailContainer;
    }

    public List<ThumbnailItem> getItems() {
        return thumbnailContainer;
    }

    public String getWebSafeKey() {
        return webSafeKey;
    }

}
