/*
 * Runs a scheduled job that starts AutoBatchPostingIntentService for one of two fixed topic and
 * account pairs, alternating on each run via the static currentBatch. onStartJob registers a
 * local-broadcast receiver and returns true, which keeps the job open. When a
 * BATCH_UPLOAD_JOB_COMPLETE_NOTIFICATION broadcast arrives, the receiver unregisters itself and
 * calls jobFinished with the stored params. onStopJob only unregisters and asks for no retry.
 */
package com.welderex.batch_uploading;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.welderex.utils.AppLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

public class AutoPostJobService extends JobService {

    /**
     * Kept from onStartJob because jobFinished must be given the same parameters when the
     * completion broadcast arrives.
     */
    private JobParameters jobParams;
    private final Integer[] postAccountIds = new Integer[]{
            235,
            172,
            401
    };

    /**
     * Passed to jobFinished as the reschedule flag.
     */
    private boolean needsReschedule = true;

    /**
     * Static, so the alternation continues across jobs in one process and restarts at 1 in a new
     * process.
     */
    private static int currentBatch = 1;

    public AutoPostJobService() {
        Arrays.asList(postAccountIds);
    }


    /**
     * Builds the service intent that starts a batch post for the given topic, event and account.
     */
    private Intent buildIntent(Context context, String batchTopic, long batchEventId, int batchAccountId) {

        Intent intent = new Intent(context, AutoBatchPostingIntentService.class);
        intent.setAction(AutoBatchPostingAlarmSetter.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BATCH_UPLOAD_TOPIC", batchTopic);
        intent.putExtra("BATCH_UPLOAD_EVENT_ID", batchEventId);
        intent.putExtra("BATCH_UPLOAD_ACCOUNT_ID", batchAccountId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ALARM_BASED_AUTO_BATCH_POSTING", true);
        return intent;
    }



    /**
     * The filter passed at registration admits only the completion action; the non-empty-action
     * check guards the call to jobFinished.
     */
    private class JobFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (!TextUtils.isEmpty(intent.getAction())) {
                    AutoPostJobService.this.unregisterReceiver();
                    jobFinished(jobParams, needsReschedule);
                }
            }
        }
    }

    private JobFinishedReceiver finishReceiver = null;

    /**
     * The receiver instance is created once and reused on later registrations.
     */
    private void registerReceiver() {
        if (finishReceiver == null) {
            finishReceiver = new JobFinishedReceiver();
        }

        IntentFilter filter = new IntentFilter("BATCH_UPLOAD_JOB_COMPLETE_NOTIFICATION");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, filter);

    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        /**
         * Store params here for later jobFinished callback
         */
        jobParams = params;
        needsReschedule = false;
        registerReceiver();

        // The wrap at the end keeps currentBatch at 1 or 2, so one branch always replaces the null
        // serviceIntent.
        String message = "";
        Intent serviceIntent = null;

        Context context = getApplicationContext();


        Integer accountId = 0;
        if (currentBatch == 1) {
            accountId = 172;
            serviceIntent = buildIntent(context, "Startups", 5704393160656030L, accountId);
            message = "Startups batch post started";
        } else if (currentBatch == 2){
            accountId = 903;
            serviceIntent = buildIntent(context, "Bollywood", 5704393160656030L, accountId);
            message = "Bollywood batch post started";
        }

        startService(serviceIntent);

        AppLog.verbose("AUTOBATCHPOSTDEBUG",message);

        // 1 becomes 2; 2 becomes 3 and is reset to 1.
        currentBatch++;

        if (currentBatch > 2) {
            currentBatch = 1;
        }

        // True tells the scheduler work continues after return; the job ends only through
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        unregisterReceiver();
        // False asks the scheduler not to retry a job stopped before completion.
        return false;
    }
}
