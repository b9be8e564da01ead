package com.welderex.element;

import android.view.ViewGroup;

import com.welderex.feed.callbacks.ViewCallbacks;

/**
 * Holds the container and host that a concrete edit bar is attached to. Subclasses bind an element
 * and dismiss.
 */
public abstract class EditBarBase {
    private ViewGroup container = null;
    private ViewCallbacks host;

    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(ViewGroup parentLayout) {
        this.container = parentLayout;
    }

    public abstract void bindItem(BaseElement item, boolean isDragging);

    public abstract void dismiss();

    public ViewCallbacks getHost() {
        return host;
    }

    public void setHost(ViewCallbacks host) {
        this.host = host;
    }
}
