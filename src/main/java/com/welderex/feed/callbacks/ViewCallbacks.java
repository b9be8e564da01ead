/*
 * Declares the callbacks a feed view receives for attach, detach, lifecycle start, stop and
 * destroy events, and item clicks.
 */
package com.welderex.feed.callbacks;

import android.view.View;

import com.welderex.element.BaseElement;

public abstract class ViewCallbacks {
    public abstract void onViewAttached(View view);
    public abstract void onViewDetached(View view);
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onDestroy();
    public abstract void onItemClicked(BaseElement item);

}
