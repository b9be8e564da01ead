/*
 * Starts the invoker service only while Application counts at least one activity, returning
 * RESCHEDULE otherwise or when the start call fails; on reschedule it tries the start once more
 * and ignores the outcome.
 */
package com.welderex.upload;

import com.evernote.android.job.Job;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;

public class InvokerServiceJob extends Job {

    public InvokerServiceJob() {
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        if (Application.getActivityCount() > 0) {
            return WelderexHelper.startInvokerService(getContext()) ? Job.Result.SUCCESS : Job.Result.RESCHEDULE;
        } else {
            return Job.Result.RESCHEDULE;
        }
    }

    @Override
    protected void onReschedule(int newJobId) {
        if (Application.getActivityCount() > 0) {
            WelderexHelper.startInvokerService(getContext());
        }
    }
}
