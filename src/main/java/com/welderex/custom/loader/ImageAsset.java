/*
 * Abstract holder for an image's bitmap and name, with raw bytes available through getData;
 * subclasses supply setSource, and load and setCaption do nothing here.
 */
package com.welderex.custom.loader;

import android.graphics.Bitmap;

public abstract class ImageAsset {
    private Bitmap bitmap = null;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public abstract void setSource(String bgUrl);

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public void load(String imageId) {
    }

    private byte[] data;
    private String name;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setName(String text) {
        this.name = text;
    }

    public void setCaption(String caption) {
    }
}
