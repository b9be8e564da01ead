package com.welderex.database.dao;

import com.welderex.database.entities.NotificationEntity;

import java.util.List;

public interface PagedNotificationDao {

    /**
     * Insert notifications in the database.
     *
     * @param notifications the notifications to be inserted.
     */
    void insertAll(List<NotificationEntity> notifications);

    /**
     * Both arguments are int in offset-then-count order, so a swap still compiles.
     */
    void deleteOldest(int off,int cnt);

    void deleteAll();

    List<NotificationEntity> findPage(int off,int cnt);
}
