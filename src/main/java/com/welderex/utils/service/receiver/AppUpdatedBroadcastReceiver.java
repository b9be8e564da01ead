package com.welderex.utils.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welderex.home_page.MyPostActivity;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;

public class AppUpdatedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        // Reacts to both the own-package and any-package replacement actions; a missing or empty
        // action does nothing.
        if (!TextUtils.isEmpty(action) &&
                (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                        || action.equals(Intent.ACTION_PACKAGE_REPLACED))) {
            AppUtils.feedsReloadPending = true;
            // MyPostActivity is notified only when offline; feedsReloadPending is set either way.
            if(Application.isOffline()){
                Intent intent1 = new Intent(c, MyPostActivity.class);
                intent1.setAction("WELDEREX_APP_PACKAGE_UPDATED");
                LocalBroadcastManager.getInstance(c).sendBroadcast(intent1);
            }
            // The package has been replaced
            // A new app with the same package name as self has been installed
        }
    }
}
