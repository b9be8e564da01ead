/*
 * A Gson-mapped page of follower notifications whose list comes from the "data" key.
 */
package com.welderex.model;

import com.google.gson.annotations.SerializedName;
import com.welderex.database.entities.NotificationModel;

import java.io.Serializable;
import java.util.List;

/**
 * A page of follower notifications as profileapi/followernotifications returns it.
 */
public class FollowerUserNotificationContainer implements Serializable {
    /**
     * Gson leaves this null when the response has no "data" key.
     */
    @SerializedName("data")
    private List<NotificationModel> data;

    public List<NotificationModel> getData() {
        return data;
    }
}
