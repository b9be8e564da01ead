/*
 * Keeps one database per process, stored in a file named hootoutsmalldata, and hands out its
 * notification and asset DAOs. Room's builder finds the concrete subclass by appending _Impl to
 * this class name.
 */
package com.welderex.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.welderex.database.dao.AssetsDao;
import com.welderex.database.dao.FollowerNotificationDao;
import com.welderex.database.dao.PagedNotificationDao;

/**
 * Common database for storing different types of data
 */
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    /**
     * Synchronized so two threads cannot both see null and build two databases. The application
     * context is used so the singleton keeps no shorter-lived context alive.
     */
    public static synchronized AppDatabase getInstance(Context context) {

        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "hootoutsmalldata")
                    .build();

        }
        return instance;
    }


    abstract public FollowerNotificationDao followerNotificationDao();

    abstract public AssetsDao assetDao();

    /**
     * All three of these aliases delegate to assetDao, so they share one DAO and the AssetsData
     * table.
     */
    public AssetsDao sessionDao() { return assetDao(); }

    public AssetsDao deviceSessionDao() { return assetDao(); }

    public AssetsDao cachedMediaDao() { return assetDao(); }

    abstract public PagedNotificationDao notificationDao();

}
