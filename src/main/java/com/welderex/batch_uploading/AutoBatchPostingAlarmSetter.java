/*
 * Schedules exact wake-up alarms that start AutoBatchPostingIntentService, once per process and
 * only for users whose numeric AppUtils.userPrefix appears in teamIds. A broadcast reaches
 * onReceive, which checks isTeamMember and calls fetchAutoPostData; the client callback passes the
 * server's JSON msg to scheduleAlarms. scheduleAlarms pairs every timing entry with every batch
 * post entry, computes a trigger time, builds the service intent with buildPostIntent and marks it
 * with a distinct data URI from buildAlarmUri. The static alarmsScheduled flag is the only state
 * shared between broadcasts.
 */
package com.welderex.batch_uploading;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.welderex.api.IxnoRixClient;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBatchPostingAlarmSetter extends BroadcastReceiver {

    /**
     * Used both as the action of every alarm intent and as the tag handed to the API client.
     */
    private static final String TAG = AutoBatchPostingAlarmSetter.class.getName();
    /**
     * Static, so it lives as long as the process does; once it is true, later broadcasts do
     * nothing until the process restarts.
     */
    private static boolean alarmsScheduled = false;
    private final Integer[] teamIds = new Integer[]{
            182,
    };
    /**
     * Arrays.asList gives a fixed-size list view over teamIds, used only for the contains check in
     * isTeamMember.
     */
    private final List<Integer> teamIdList = Arrays.asList(teamIds);

    private interface PostingCallback {
    }

    /**
     * Returns the calendar's time if it is still ahead, otherwise the same time one day later;
     * e.g. at 15:00 a calendar set to 09:30 today yields 09:30 tomorrow. The test is strict, so a
     * time exactly equal to now is not moved.
     */
    private long nextTriggerMillis(Calendar cal) {
        long nextTriggerMillis = cal.getTimeInMillis();
        long timeNow = System.currentTimeMillis();
        if (timeNow > nextTriggerMillis) {
            nextTriggerMillis += AppUtils.daysToMillis(1);
        }
        return nextTriggerMillis;
    }

    public AutoBatchPostingAlarmSetter() {
        AppUtils.minutesToMillis(5.0F);
        new PostingCallback() {
        };
    }


    /**
     * The extra keys must match the ones AutoBatchPostingIntentService.onHandleIntent reads. The
     * hashtags and language extras are left out when null or empty, so the service falls back to
     * its null defaults for them.
     */
    private Intent buildPostIntent(Context context, String batchTopic, long batchEventId, int batchAccountId, @Nullable String batchReplacementHashtags, @Nullable String batchSelectedLanguage) {

        Intent intent = new Intent(context, AutoBatchPostingIntentService.class);
        intent.setAction(TAG);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BATCH_UPLOAD_TOPIC", batchTopic);
        intent.putExtra("BATCH_UPLOAD_EVENT_ID", batchEventId);
        intent.putExtra("BATCH_UPLOAD_ACCOUNT_ID", batchAccountId);
        intent.putExtra("ALARM_BASED_AUTO_BATCH_POSTING", true);

        if (!TextUtils.isEmpty(batchReplacementHashtags)) {
            intent.putExtra("BATCH_UPLOAD_REPLACEMENT_HASHTAGS", batchReplacementHashtags);
        }

        if (!TextUtils.isEmpty(batchSelectedLanguage)) {
            intent.putExtra("BATCH_UPLOAD_SELECTED_LANGUAGE", batchSelectedLanguage);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    private Uri buildAlarmUri(Context context, String alarmIdentifier) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(context.getString(R.string.auto_batch_post_alarm_scheme));
        uriBuilder.authority(context.getString(R.string.auto_batch_post_alarm_intent_filter_authority));

        uriBuilder.appendQueryParameter("uniqueId", alarmIdentifier);

        return uriBuilder.build();
    }

    /**
     * Formats in the device's default locale and time zone, so the same trigger time can give a
     * different string on another device.
     */
    private String formatTime(long timeStamp) {
        Date date = new Date(timeStamp);
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

        return dateFormat.format(date);
    }

    /**
     * Asks the server for the auto-post configuration; scheduling happens only inside the success
     * callback.
     */
    private void fetchAutoPostData(Context context) {


        IxnoRixClient ixnoRixClient = new IxnoRixClient(TAG) {


            @Override
            public void onDataLoaded(Object o) {
                app.api.response.ApiResponse apiResponse = (ApiResponse) o;
                // The response must report success and carry a non-empty msg, which scheduleAlarms
                // parses as a JSON object; otherwise nothing is scheduled.
                if (apiResponse.getSuccess() && !TextUtils.isEmpty(apiResponse.getMsg())) {
                    scheduleAlarms(context, apiResponse.getMsg());
                } else {
                    AppLog.verbose("auto_post_alarm", "autopost data from server was null");
                }
            }

            @Override
            public void onError() {
                AppLog.verbose("auto_post_alarm", "failed to retreive autopost data from server");
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };

        ixnoRixClient.loadFeedBatch();
    }

    /**
     * An empty prefix returns false without parsing; a prefix that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    private boolean isTeamMember() {
        return !TextUtils.isEmpty(AppUtils.userPrefix) && teamIdList.contains(Integer.parseInt(AppUtils.userPrefix));
    }

    /**
     * Expects msg shaped like
     * {"batch_post_auto":{"auto_post_timing_array":[{"hourOfDay":9,"intervalInMins":30}],"batch_post_data_array":[{"topic":...,"userId":...,"eventId":...}]}}.
     * A missing key skips its part without error, and T timings with N entries give T×N alarms.
     */
    private void scheduleAlarms(Context context, String msg) {
        new Gson();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSONObject rootObject = null;
        try {
            rootObject = new JSONObject(msg);
            if (rootObject.has("batch_post_auto")) {
                JSONObject batchPostParentObject = rootObject.getJSONObject("batch_post_auto");
                if (batchPostParentObject.has("auto_post_timing_array")) {
                    JSONArray timingArray = batchPostParentObject.getJSONArray("auto_post_timing_array");
                    // Both arrays are indexed by timing position. A timing without hourOfDay keeps
                    // hour 0 (midnight), and one without intervalInMins keeps 0, so all of its
                    // entries share one minute.
                    int[] hoursArray = new int[timingArray.length()];
                    int[] intervalsArray = new int[timingArray.length()];

                    for (int i = 0; i < (timingArray.length()); i++) {
                        JSONObject timingObject = timingArray.getJSONObject(i);
                        if (timingObject != null) {
                            if (timingObject.has("hourOfDay")) {
                                hoursArray[i] = timingObject.getInt("hourOfDay");
                            }

                            if (timingObject.has("intervalInMins")) {
                                intervalsArray[i] = timingObject.getInt("intervalInMins");
                            }
                        }
                    }
                    // Each alarm takes the next code, so T×N alarms use 8401 up to 8401+T×N−1.
                    // Because the codes are handed out in the same order on every run, the cancel
                    // below can match an alarm set earlier with the same code.
                    int requestCode = 8401;
                    for (int i = 0; i < hoursArray.length; i++) {
                        int hour = hoursArray[i];
                        int interval = intervalsArray[i];
                        /**
                         * For every timing, one alarm is set per entry of the batch post data array.
                         */
                        if (batchPostParentObject.has("batch_post_data_array")) {
                            JSONArray batchPostArray = batchPostParentObject.getJSONArray("batch_post_data_array");

                            for (int j = 0; j < (batchPostArray.length()); j++) {
                                // Keys absent from an entry leave the matching BatchUploadParams
                                // field at its default.
                                BatchUploadParams params = new BatchUploadParams();
                                JSONObject batchPostObject = batchPostArray.getJSONObject(j);
                                if (batchPostObject.has("topic")) {
                                    params.topic = batchPostObject.getString("topic");
                                }

                                if (batchPostObject.has("userId")) {
                                    params.userId = batchPostObject.getInt("userId");
                                }

                                if (batchPostObject.has("userName")) {
                                    batchPostObject.getString("userName");
                                }

                                if (batchPostObject.has("eventId")) {
                                    params.eventId = batchPostObject.getLong("eventId");
                                }
                                if (batchPostObject.has("eventName")) {
                                    batchPostObject.getString("eventName");
                                }
                                if (batchPostObject.has("languageCode")) {
                                    params.languageCode = batchPostObject.getString("languageCode");
                                }

                                if (batchPostObject.has("replacementHashtags")) {
                                    params.replacementHashtags = batchPostObject.getString("replacementHashtags");
                                }

                                // Entry j starts j×interval minutes after the timing's hour. For
                                // example, hour 9 with interval 35 gives j=2 an offset of 70, so
                                // the hour becomes (9+70/60)%24 = 10 and the minute becomes 10,
                                // which is 10:10. Hour 23 with offset 90 wraps to 00:30.
                                int offset = j * interval;

                                /**
                                 * Move the timing's hour ahead by the full hours in the offset
                                 * and wrap past 23 back to 0 (12AM).
                                 */

                                if (offset > 0) {
                                    hour = (hoursArray[i] + offset / 60) % 24;
                                }

                                /**
                                 * If the offset value is larger, than the number of minutes in an hour,
                                 * subtract until you get the remainder.
                                 *
                                 * e.g.
                                 * if the offset is 65, this'll bring it down to 5
                                 */
                                if (offset >= 60) {
                                    // For a non-negative offset this equals offset % 60; e.g. 130
                                    // becomes 10.
                                    while (offset >= 60) {
                                        offset-=60;
                                    }
                                }

                                // Starts from today's date in the default time zone. Only hour,
                                // minute and second are set, so the current millisecond fraction
                                // stays in the trigger time.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, offset);
                                calendar.set(Calendar.SECOND, 0);

                                // A time already past today, such as a wrapped 00:30, moves to
                                // tomorrow.
                                long triggerMillis = nextTriggerMillis(calendar);
                                calendar.setTimeInMillis(triggerMillis);
                                Intent intent = buildPostIntent(context, params.topic, params.eventId, params.userId, params.replacementHashtags, params.languageCode);
                                // PendingIntent matching ignores extras, so this URI, built from
                                // the topic and the formatted trigger time, together with the
                                // request code keeps each alarm's intent distinct.
                                intent.setData(buildAlarmUri(context, params.topic + " " +formatTime(triggerMillis)));
                                PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
                                requestCode++;
                                // Removes any alarm registered with an equal PendingIntent (same
                                // request code, action, data and component) before arming it
                                // again.
                                alarmManager.cancel(pendingIntent);
                                // RTC_WAKEUP uses wall-clock time and wakes the device. Each alarm
                                // fires once, and nothing here arms it again afterwards.
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent);
                                AppLog.verbose("JSONALARM", "Alarm set for " + params.topic +" at "+formatTime(triggerMillis));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed msg or a field of the wrong type escapes onDataLoaded as an unchecked
            // exception. Alarms set before the bad entry remain scheduled.
            throw new RuntimeException(e);
        }

    }

    /**
     * Reacts to any delivered action, which is only logged; the first qualifying broadcast sets
     * the flag whatever the fetch's outcome, so a failed fetch is not retried in this process.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.verbose("ALARMALARM", "Event received! Intent:action = " + intent.getAction());
        new WeakReference<>(context);

        if (!alarmsScheduled) {
            if (isTeamMember()) {
                AppLog.verbose("ALARMALARM", "User is Team Nestling");
                fetchAutoPostData(context);
                alarmsScheduled = true;
            }
        }
    }
}
