/*
 * Turns a batch-post intent into a BatchActivity launch by resolving the account and event it
 * names. onHandleIntent copies the extras, requestUser loads the profile for the account id, its
 * callback calls requestEventThenLaunch, and that callback calls launchBatchActivity with the
 * profile's display name and the event's tags. A null result at either step, or any error (the
 * onError bodies are empty), ends the chain silently. The intents come from
 * AutoBatchPostingAlarmSetter alarms and from AutoPostJobService.
 */
package com.welderex.batch_uploading;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.welderex.api.EventApi;
import com.welderex.api.ProfileApi2;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

public class AutoBatchPostingIntentService extends IntentService {

    private static final String TAG = AutoBatchPostingIntentService.class.getName();
    /**
     * These fields hold the latest intent's values, but the request callbacks capture the method
     * parameters and never read the fields.
     */
    private String topic = null;

    private int accountId = 0;
    private long eventId = 0;
    private String replacementHashtags = null;

    private String selectedLanguage = null;

    private ProfileApi2 userRequest;
    private EventApi eventRequest;


    public AutoBatchPostingIntentService() {
        super("AutoBatchPostingIntentService");
    }

    /**
     * A new request object is made per call, so its callback keeps this call's values.
     */
    private void requestUser(String topic, int accountId, long eventId,
                             @Nullable String replacementHashtags,
                             @Nullable String selectedLanguage) {
            // The result is cast to UsersDTO; a null user stops here, so no event request is made.
            userRequest = new ProfileApi2(TAG) {
                @Override
                public void onDataLoaded(Object o) {
                    UsersDTO user = (UsersDTO) o;
                    if (user != null) {
                        requestEventThenLaunch(topic, user, eventId, replacementHashtags, selectedLanguage);
                    }
                }

                @Override
                public void onError() {

                }

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
            };

        // The account id is sent as a decimal string; it is "0" when the intent lacked the extra.
        userRequest.loadUserInfo(Integer.toString(accountId));
    }


    /**
     * Starts the batch activity for an alarm based automatic batch post.
     */
    private void launchBatchActivity(String topic,
                                     int accountId, String userName,
                                     long eventId, String tags,
                                     @Nullable String replacementHashtags,
                                     @Nullable String selectedLanguage) {
        Intent intent = new Intent(AutoBatchPostingIntentService.this, BatchActivity.class);
        intent.putExtra("BATCH_UPLOAD_TOPIC", topic);
        intent.putExtra("BATCH_UPLOAD_EVENT_ID", eventId);
        intent.putExtra("BATCH_UPLOAD_ACCOUNT_ID", accountId);
        intent.putExtra("BATCH_UPLOAD_ACCOUNT_NAME", userName);
        intent.putExtra("BATCH_UPLOAD_EVENT_NAME", tags);
        intent.putExtra("ALARM_BASED_AUTO_BATCH_POSTING", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (!TextUtils.isEmpty(replacementHashtags)) {
            intent.putExtra("BATCH_UPLOAD_REPLACEMENT_HASHTAGS", replacementHashtags);
        }

        if (!TextUtils.isEmpty(selectedLanguage)) {
            intent.putExtra("BATCH_UPLOAD_SELECTED_LANGUAGE", selectedLanguage);
        }

        startActivity(intent);
    }

    /**
     * Runs only after the profile loaded. It passes the event id from the intent, and the launch
     * uses the profile's own id and name.
     */
    private void requestEventThenLaunch(String topic, UsersDTO user,
                                        long eventId,
                                        @Nullable String replacementHashtags,
                                        @Nullable String selectedLanguage) {

            eventRequest = new EventApi(TAG) {
                @Override
                public void onError() {
                }

                @Override
                public void onDataLoaded(Object response) {
                    EventsDataDTO event = (EventsDataDTO) response;
                    if (event != null) {

                        String userName = user.getDisplayName();
                        WelderexHelper.identity(userName);
                        // The account id sent to BatchActivity comes from the loaded profile, not
                        // from the intent's extra.
                        int accountId = user.getProfileId();
                        String eventName = event.getEventTags();
                        launchBatchActivity(topic, accountId, userName, eventId, eventName, replacementHashtags, selectedLanguage);
                    }
                }

                @Override
                protected void showLoading() {
                }

                @Override
                protected void hideLoading() {
                }
            };
        eventRequest.getEventData(eventId);
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time. The
     * battery-optimization check is only logged and does not affect handling.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.verbose("AUTO_BATCH_TEST", "Broadcast received");

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        AppLog.verbose("AUTO_BATCH_TEST", "Is nestling whitlisted? : "+powerManager.isIgnoringBatteryOptimizations(getApplication().getPackageName()));

        if (intent != null) {
            // Every intent built by the two senders carries extras, since getExtras() returns null
            // for an intent without any. Missing values default to a null topic and ids of 0.
            topic = intent.getExtras().getString("BATCH_UPLOAD_TOPIC", null);
            eventId = intent.getExtras().getLong("BATCH_UPLOAD_EVENT_ID", 0);
            accountId = intent.getExtras().getInt("BATCH_UPLOAD_ACCOUNT_ID", 0);

            Integer.parseInt(AppUtils.userPrefix);

            replacementHashtags = intent.getExtras().getString("BATCH_UPLOAD_REPLACEMENT_HASHTAGS", null);
            selectedLanguage = intent.getExtras().getString("BATCH_UPLOAD_SELECTED_LANGUAGE", null);
            requestUser(topic, accountId, eventId, replacementHashtags, selectedLanguage);

        }
    }
}
