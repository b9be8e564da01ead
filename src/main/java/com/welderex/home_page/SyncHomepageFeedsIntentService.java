package com.welderex.home_page;

import android.app.IntentService;
import android.content.Intent;

import com.welderex.utils.AppUtils;

public class SyncHomepageFeedsIntentService extends IntentService {

    public SyncHomepageFeedsIntentService() {
       super("SyncHomepageFeedsIntentService");
    }

    @Override
    protected void  onHandleIntent(Intent intent) {
        // This is all the service does: it sets AppUtils.feedSyncDue to true, on the service's
        // worker thread.
        AppUtils.feedSyncDue=true;
    }
}
