/*
 * Subclasses supply a media item's title, URL and description; setTitle here does nothing.
 */
package com.welderex.custom.loader;

public abstract class MediaDescriptor {
    public abstract String getTitle();

    public void setTitle(String title) {
    }

    public abstract String getUrl();
    public abstract String getDescription();
}
