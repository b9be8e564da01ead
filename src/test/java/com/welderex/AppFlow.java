package com.welderex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.live.hootout.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: drives the app as the system would. The main looper is run while background work
 * (tasks, network calls to the backend stand-in) goes on, until what a test waits for happens.
 */
public final class AppFlow {
    private AppFlow() {
    }

    /** Runs the main looper until the condition holds, or 15 s pass; returns the condition. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs the steps, and what the screen does upon them, before any reply comes; then waits until
     * the app has handled the reply to the backend call.
     */
    public static void replyAfter(String call, Runnable steps) throws Exception {
        java.lang.reflect.Field field = com.welderex.utils.Application.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        com.android.volley.RequestQueue queue = (com.android.volley.RequestQueue) field.get(com.welderex.utils.Application.getInstance());
        boolean[] replied = {false};
        queue.addRequestFinishedListener(request -> replied[0] |= request.getUrl().contains(call));
        queue.stop();
        steps.run();
        ShadowLooper.idleMainLooper();
        queue.start();
        org.junit.Assert.assertTrue(until(() -> replied[0]));
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        until(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps "share", the first entry of the share menu on screen; returns the text the screen then sends. */
    public static String shareFromMenu(Activity screen) {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        return nextStarted(screen).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Where the share link in a shared text leads (the link host's redirect), or null without one. */
    public static String linkTarget(String sharedText) throws IOException {
        Matcher link = Pattern.compile("https://links\\.\\S+").matcher(String.valueOf(sharedText));
        if (!link.find()) {
            return null;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(link.group()).openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    /** Runs the app's scheduled job with the tag on a worker thread, as the system would. */
    public static java.util.concurrent.Future<?> runJob(String tag) {
        com.evernote.android.job.JobRequest job = com.evernote.android.job.JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            com.evernote.android.job.JobProxy.Common common = new com.evernote.android.job.JobProxy.Common(
                    androidx.test.core.app.ApplicationProvider.getApplicationContext(), new com.evernote.android.job.util.JobCat(tag), job.getJobId());
            com.evernote.android.job.JobRequest pending = common.getPendingRequest(true, true);
            common.markStarting(pending);
            return common.executeJobRequest(pending, null);
        });
    }

    /** The device's media framework knows the clip's size and length (a recorded or downloaded video). */
    public static void deviceKnowsClip(String clip, int width, int height, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), MediaFormat.createVideoFormat("video/avc", width, height), new byte[0]);
    }

    /** The app's start: the launcher activity, then the screen it routes to. */
    public static Intent start() {
        return nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }
}
