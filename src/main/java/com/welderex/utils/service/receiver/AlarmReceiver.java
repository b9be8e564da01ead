/*
 * Registers a VideoJobFactory with the JobManager when the job library's add-creator broadcast
 * arrives, so it can create jobs.
 */
package com.welderex.utils.service.receiver;

import android.content.Context;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.welderex.upload.VideoJobFactory;

public class AlarmReceiver extends JobCreator.AddJobCreatorReceiver {

    @Override
    protected void addJobCreator(Context context, JobManager manager) {
        manager.addJobCreator(new VideoJobFactory());
    }
}
