package com.welderex.model;

import com.google.gson.annotations.SerializedName;
import com.welderex.database.entities.NotificationEntity;

import java.io.Serializable;
import java.util.List;

/**
 * A page of the user's own notifications as profileapi/notifications returns it.
 */
public class UserNotificationContainer implements Serializable {
    @SerializedName("data")
    private List<NotificationEntity> data;

    public List<NotificationEntity> getData() {
        return data;
    }
}
