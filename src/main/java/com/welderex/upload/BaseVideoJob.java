/*
 * Abstract job base that exposes the result field subclasses assign while running.
 */
package com.welderex.upload;

import com.evernote.android.job.Job;

public abstract class BaseVideoJob extends Job {
    protected Job.Result result;

    public Job.Result getResult() {
        return result;
    }
}
