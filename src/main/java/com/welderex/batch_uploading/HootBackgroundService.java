/*
 * Service without binding support: onBind throws UnsupportedOperationException for any intent, and
 * nothing else is overridden.
 */
package com.welderex.batch_uploading;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HootBackgroundService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
