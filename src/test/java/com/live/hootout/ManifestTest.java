/*
 * Checks that the manifest and resources load under Robolectric: the launch activity's class, the
 * application theme and one dimension resource.
 */
package com.live.hootout;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void manifestThemeAndResourcesLoad() {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals("com.welderex.SplashScreen", launch.getComponent().getClassName());
        assertEquals(R.style.AppTheme, context.getApplicationInfo().theme);
        // getDimension returns pixels, so the expected value is -40 times the screen density; at
        // density 1.5 that is -60.
        assertEquals(-40 * context.getResources().getDisplayMetrics().density,
                context.getResources().getDimension(R.dimen.minus_40dp), 0.01);
    }
}
