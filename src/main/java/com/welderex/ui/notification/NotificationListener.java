package com.welderex.ui.notification;

/**
 * Callback through which a notification list passes a status code to its host.
 */
public interface NotificationListener {
    void onNotificationReceived(int statusCode);
}
