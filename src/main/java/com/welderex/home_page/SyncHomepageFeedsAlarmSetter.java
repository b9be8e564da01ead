/*
 * Broadcast receiver that registers the sync alarm on every broadcast it receives.
 */
package com.welderex.home_page;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules a repeating alarm that starts {@link SyncHomepageFeedsIntentService}
 * twice a day, beginning at 12:00.
 */
public class SyncHomepageFeedsAlarmSetter extends BroadcastReceiver {
    private void scheduleAlarm(Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and no flags give an equal PendingIntent each time, so AlarmManager
        // replaces an earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context,0,new Intent(context,SyncHomepageFeedsIntentService.class),0);
        Calendar updateTime = Calendar.getInstance();
        // The start is 12:00:00 of the current day with milliseconds left unchanged. If that
        // moment has already passed, the first alarm fires promptly and then repeats every half
        // day.
        updateTime.set(Calendar.HOUR_OF_DAY,12);
        updateTime.set(Calendar.MINUTE,0);
        updateTime.set(Calendar.SECOND,0);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                updateTime.getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_DAY,pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAlarm(context);
    }
}
