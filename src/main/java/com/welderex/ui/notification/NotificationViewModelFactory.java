/*
 * Builds view models for a ViewModelProvider. create ignores the requested class and returns a
 * FollowerNotificationViewModel made from the stored Application and scope flag, cast to the
 * caller's type parameter.
 */
package com.welderex.ui.notification;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.welderex.database.paging.FollowerNotificationViewModel;

public class NotificationViewModelFactory implements ViewModelProvider.Factory {
    private Application application;
    private boolean useActivityScope;

    public NotificationViewModelFactory(Application application, boolean useActivityScope) {
        this.application = application;
        this.useActivityScope = useActivityScope;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new FollowerNotificationViewModel(application, useActivityScope);
    }
}
