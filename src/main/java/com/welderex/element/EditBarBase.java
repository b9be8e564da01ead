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

    /** Adds an element to the edited content: it is bound to this bar. */
    public void addElement(BaseElement element, boolean isDragging) {
        bindItem(element, isDragging);
    }

    /** Ends the editing of the selected element before another one is added. */
    public void clearSelection() {
        dismiss();
    }

    /** The callbacks new elements report to. */
    public ViewCallbacks getEditor() {
        return host;
    }
}
