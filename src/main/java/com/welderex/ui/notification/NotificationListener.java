package com.welderex.ui.notification;

/**
 * Callback for choosing the item at the given position.
 */
public interface NotificationListener {
    void onItemSelected(int position);
}
