package com.welderex.database.dao;

import com.welderex.database.entities.NotificationModel;

import java.util.List;

/**
 * Notification rows, paged and trimmed newest-first by the Time column.
 */
public interface FollowerNotificationDao {

    /**
     * Insert notifications in the database. If one already exists, replace it.
     *
     * @param notifications the notifications to be inserted.
     */
    void insertAll(List<NotificationModel> notifications);

    /**
     * Insert a notification; fails if one with the same id already exists.
     *
     * @param notification the notification to be inserted.
     */
    void insert(NotificationModel notification);

    /**
     * Update an existing notification in the database.
     *
     * @param notification the notification to be updated.
     */
    void update(NotificationModel notification);

    /**
     * Delete a notification by its id.
     */
    void delete(NotificationModel notification);

    /**
     * Delete up to cnt notifications, newest first, after skipping the off newest ones.
     */
    void deleteOldest(int off, int cnt);

    /**
     * Delete all notifications.
     */
    void deleteAll();

    /**
     * Returns null when no row has this id. A null notificationId is bound as NULL, which `id = ?` never
     * matches, so it also returns null.
     */
    NotificationModel findById(Long notificationId);

    /**
     * Return up to cnt notifications, newest first, skipping the off newest ones.
     */
    List<NotificationModel> findPage(int off, int cnt);
}
