/*
 * Handles token refresh for FirebaseInstanceIdService: reads the current token, sends it to the
 * server when a user prefix is set, and records it under "sentTokenToServer" in the default
 * preferences. A "registrationComplete" local broadcast with the token follows on both the success
 * and failure paths. If an exception occurs before the token is read, the broadcast carries null.
 */
package com.welderex.live;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.HttpClient;

public class RegistrationIntentService extends FirebaseInstanceIdService {

    private static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global", "welderex_event_add", "welderex_scripts_add"};

    @Override
    public void onTokenRefresh() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
            AppLog.info(TAG, "GCM Registration Token received");

            // Once registration is complete, send the same to the server.
            sendRegistrationToServer(token);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("sentTokenToServer", token);
            editor.apply();
            editor.commit();
        } catch (Exception e) {
            AppLog.verboseWithThrowable(TAG, "Failed to complete token refresh", e);

            // On failure no changes are written, so any token stored earlier stays.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.apply();
            editor.commit();
        }

        // Notify that registration is complete.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Send registration to server for GCM push notifications.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Skipped when no user prefix is set. The response is only logged.
        if (AppUtils.userPrefix != null) {
            String url = "https://service.example/webmaths/gcmservice?client=android"
                    + "&uId=" + AppUtils.userPrefix
                    + "&token=" + token;
            HttpClient client = new HttpClient();

            String json = client.fetch(url, true);
            AppLog.verbose("Reg_Json", json);
        }
    }

}
