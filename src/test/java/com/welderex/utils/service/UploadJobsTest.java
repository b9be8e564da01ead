/*
 * Robolectric tests follow a post from the screen or helper that queues it, through the processing
 * and upload services, to the backend, which is then queried over HTTP. Pending posts live in the
 * PostManager shared preferences, and a post counts as sent once it is gone from there.
 * Robolectric does not run services by itself, so each test pulls the intent from the
 * application's started-service queue with startedService and runs the service by hand. The video
 * test runs the host's ffmpeg and ffprobe to make its input and to check the uploaded file. The
 * font test reads Room off the main thread through offMain.
 */
package com.welderex.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.welderex.AppFlow;
import com.welderex.SignedInUser;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.database.AppDatabase;
import com.welderex.database.dao.AssetsDao;
import com.welderex.database.entities.DeviceSession;
import com.welderex.home_page.MyPostActivity;
import com.welderex.utils.AppUtils;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.utils.PostingHelper;
import com.welderex.model.VidProcessDTO;
import android.media.MediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * G1: a finished post goes through its processing and upload services to the backend, and comes
 * back after a restart or a reconnect, or not at all once stopped; G2: prefetching fonts.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    /**
     * The application context, set before each test by signIn.
     */
    private Application app;

    /**
     * Every test starts signed in as uploader, with the upload and processor services marked as
     * not running.
     */
    @Before
    public void signIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        SignedInUser.login(app, "uploader");
        // Services an earlier test created stay marked as running in this JVM.
        for (Class<?> service : new Class<?>[]{UploadImageService.class, UploadVideoService.class, VideoProcessorService.class}) {
            com.welderex.utils.WelderexHelper.disableService(service.getName());
        }
    }

    /** An image post as the creator builds it (PostSubmitTask), with the hashtag given. */
    private PostContent imagePost(String key, String hashtag) throws Exception {
        // The key names the file, so each post has its own image in the cache directory.
        File image = new File(app.getCacheDir(), key + ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ThumbnailItem item = new ThumbnailItem();
        item.setPlayerInfo(image.getAbsolutePath());
        // The key serves as both the helper's key and the post id; the hashtag may be null, as in
        // the caption test.
        return new PostingHelper(key, app).buildPostRecord(item, image.getAbsolutePath(), false, key, "i", true, false, 0,
                null, null, null, 0, null, null, hashtag, null, null, null, null, false, 0L);
    }

    private SharedPreferences pending() {
        // The shared preferences where PostManager keeps pending posts; findPost returning null
        // means the post has left the queue.
        return app.getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
    }

    @Test
    public void imagePostSentFromTheHomeScreenReachesTheBackend() throws Exception {
        // nanoTime keeps the key distinct across tests that share the preferences and the backend.
        PostContent post = imagePost("upjob" + System.nanoTime(), "#uploadjob");
        // The send_post action, with the post as JSON, should make the home screen queue the post
        // and start UploadImageService.
        AppFlow.open(new Intent(app, MyPostActivity.class).putExtra("action", "send_post")
                .putExtra("content_to_send", new Gson().toJson(post)));
        Intent sent = startedService(UploadImageService.class);
        assertNotNull(PostManager.findPost(pending(), post.getPostId()));

        // handleIntent runs onHandleIntent on the test thread.
        Robolectric.buildIntentService(UploadImageService.class, sent).create().handleIntent();

        assertTrue(AppFlow.until(() -> PostManager.findPost(pending(), post.getPostId()) == null));
        // The home feed is fetched again once the post is in.
        assertTrue(AppFlow.until(() -> {
            List<ThumbnailItem> feed = com.welderex.utils.Application.getFeedThreads();
            return feed != null && !feed.isEmpty() && "uploadjob".equals(feed.get(0).getExampleTitle());
        }));
    }

    /** A caption given without a hashtag stays the post's title. */
    @Test
    public void imagePostWithACaptionAndNoHashtagKeepsItsTitle() throws Exception {
        PostContent post = imagePost("caption" + System.nanoTime(), null);
        // With no hashtag, this caption is expected to become the feed title.
        post.setTitle("Sunset on the pier");
        AppFlow.open(new Intent(app, MyPostActivity.class).putExtra("action", "send_post")
                .putExtra("content_to_send", new Gson().toJson(post)));
        Robolectric.buildIntentService(UploadImageService.class, startedService(UploadImageService.class)).create().handleIntent();

        assertTrue(AppFlow.until(() -> {
            List<ThumbnailItem> feed = com.welderex.utils.Application.getFeedThreads();
            return feed != null && !feed.isEmpty() && "Sunset on the pier".equals(feed.get(0).getExampleTitle());
        }));
    }

    @Test
    public void onboardingPrefetchesFontsIntoFilesAndTheAssetsTable() throws Exception {
        // start returns the onboarding intent, and opening it should trigger the font prefetch.
        Intent onboarding = AppFlow.start();
        AppFlow.open(onboarding);
        Intent sent = startedService(DownloadAssetsService.class);
        // The extra defaults to false here, so the assertion also fails if it is missing.
        assertTrue(sent.getBooleanExtra("DOWNLOADEVENTS", false));

        Robolectric.buildService(DownloadAssetsService.class, sent).create().startCommand(0, 1);

        String url = AppUtils.getFontUrl("UbuntuBold.ttf");
        File font = new File(app.getExternalFilesDir("Assets"), "UbuntuBold.ttf");
        AssetsDao assets = AppDatabase.getInstance(app).assetDao();
        // Polls the assets table until a row for the font URL exists, with each poll run off the
        // main thread.
        assertTrue(AppFlow.until(() -> offMain(() -> assets.getByUrl(url)) != null));
        DeviceSession row = offMain(() -> assets.getByUrl(url));
        // The row's getDeviceFingerprint must equal the downloaded file's path, and its
        // getFileLimit the file's length.
        assertEquals(font.getAbsolutePath(), row.getDeviceFingerprint());
        assertEquals(font.length(), row.getFileLimit());
        // More than 10 bytes rules out an empty file.
        assertTrue(font.length() > 10);
    }

    @Test
    public void videoPostIsScaledByFfmpegThenUploadedAndPosted() throws Exception {
        String key = "vidjob" + System.nanoTime();
        // What the creator leaves behind: the recording in TEMP/<folder>, the rendered video and
        // its screenshot in TEMP.
        File temp = app.getExternalFilesDir("TEMP");
        File folder = new File(temp, key);
        assertTrue(folder.mkdirs());
        File raw = new File(folder, "raw.mp4");
        // ffmpeg writes a 2-second 360x640 test pattern at 15 frames per second.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=360x640:rate=15:duration=2", "-pix_fmt", "yuv420p", raw.getAbsolutePath());
        File rendered = new File(temp, key + ".mp4");
        // The rendered video is a plain copy of the raw recording.
        java.nio.file.Files.copy(raw.toPath(), rendered.toPath());
        File screenshot = new File(temp, key + ".webp");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 50, out);
        }
        // The platform's decoder stands in for Robolectric's: the rendered video's size and length.
        ShadowMediaMetadataRetriever.addMetadata(rendered.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "360");
        ShadowMediaMetadataRetriever.addMetadata(rendered.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        ShadowMediaMetadataRetriever.addMetadata(rendered.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        // The creator's submit (PostingHelper.runSubmitTask): the job is queued for the processor.
        PostingHelper helper = new PostingHelper(key, app);
        // The job points at the screenshot, rendered and raw files made above, and carries
        // #videojob as its hashtag.
        VidProcessDTO job = helper.createVidProcessDTO(2f, key, null, 0, "clip", "640x360", false, screenshot.getAbsolutePath(),
                rendered.getAbsolutePath(), raw.getAbsolutePath(), "video", false, true, 0, null, null, null, 0, null, null,
                true, false, "#videojob", null, null, null, null, false, 0L);
        // Queues the job: VideoProcessorService is started, and the post is saved as pending but
        // not enabled.
        helper.processVideo(job, false);

        Robolectric.buildService(VideoProcessorService.class, startedService(VideoProcessorService.class)).create().startCommand(0, 1);
        // The post becoming enabled marks the end of processing, after which the video upload
        // service should be started.
        assertTrue(AppFlow.until(() -> {
            PostContent post = PostManager.findPost(pending(), key);
            return post != null && post.isEnabled();
        }));
        Intent upload = startedService(UploadVideoService.class);
        // The upload intent carries the post as JSON under postContentKey.
        assertEquals(key, new Gson().fromJson(upload.getStringExtra(PostManager.postContentKey), PostContent.class).getPostId());

        Robolectric.buildService(UploadVideoService.class, upload).create().startCommand(0, 1);
        // The post leaving the pending store means the upload finished.
        assertTrue(AppFlow.until(() -> PostManager.findPost(pending(), key) == null));
        // The user's posts as the profile reads them: the video is there, and its file is served.
        com.google.gson.JsonObject posted;
        // Lists the user's own content, with userPrefix as both uId and pId; the first entry is
        // taken to be this video.
        try (java.io.InputStream in = new java.net.URL("https://app.example/api/ixnorix/usercontent?client=Android&uId="
                + AppUtils.userPrefix + "&pId=" + AppUtils.userPrefix + "&sId=0&inc=20").openStream()) {
            posted = new Gson().fromJson(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), com.google.gson.JsonObject.class)
                    .getAsJsonArray("thumbnailContainer").get(0).getAsJsonObject();
        }
        assertEquals("video", posted.get("cTyp").getAsString());
        assertEquals("#videojob", posted.get("pt").getAsString());
        // The served file is copied to a temporary file so that ffprobe can read it.
        File onServer = File.createTempFile("posted", ".mp4");
        try (java.io.InputStream in = new java.net.URL("https://cdn.app.example/vid/" + posted.get("eid").getAsInt()).openStream()) {
            java.nio.file.Files.copy(in, onServer.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // More than 1000 bytes shows that real video data came back.
        assertTrue(onServer.length() > 1000);
        // ffmpeg scaled the 360x640 video to half its width before the upload.
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width", "-of", "csv=p=0", onServer.getAbsolutePath()).start();
        // ffprobe prints only the width of the first video stream; 360 halved is 180.
        assertEquals("180", new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void pendingPostIsSentAgainWhenTheHomeScreenOpensAfterARestart() throws Exception {
        PostContent post = imagePost("restart" + System.nanoTime(), "#restart");
        // The post is written straight into the pending store, as if a previous run had left it
        // there.
        PostManager.savePost(post, pending()); // left pending by the last run
        AppFlow.open(new Intent(app, MyPostActivity.class));
        // Opening home starts InvokerService, and running it should start the upload of the
        // pending post.
        Robolectric.buildService(InvokerService.class, startedService(InvokerService.class)).create().startCommand(0, 1);
        Intent again = startedService(UploadImageService.class);
        assertEquals(post.getPostId(), new Gson().fromJson(again.getStringExtra(PostManager.postContentKey), PostContent.class).getPostId());
    }

    /** An image post handed to the video upload service is posted all the same. */
    @Test
    public void imagePostHandedToTheVideoUploadServiceIsPosted() throws Exception {
        PostContent post = imagePost("imgvid" + System.nanoTime(), "#imgvid");
        PostManager.savePost(post, pending());
        // The image post goes to UploadVideoService directly, in an intent built here rather than
        // by the app.
        Robolectric.buildService(UploadVideoService.class, new Intent(app, UploadVideoService.class)
                .putExtra(PostManager.postContentKey, new Gson().toJson(post))).create().startCommand(0, 1);
        assertTrue(AppFlow.until(() -> PostManager.findPost(pending(), post.getPostId()) == null));
    }

    /** A video post still being processed, sent on when home opens, does not hold up the upload service. */
    @Test
    public void videoPostStillBeingProcessedDoesNotHoldUpTheUploadService() throws Exception {
        // A bare post with only a key, a video description and an empty preview, never enabled.
        PostContent post = new PostContent();
        post.setUniqueKey("processing" + System.nanoTime());
        post.setDescription("video"); // not enabled until its processing is done, as processVideo saves it
        post.setPreview(new ThumbnailItem());
        PostManager.savePost(post, pending());
        AppFlow.open(new Intent(app, MyPostActivity.class));
        Robolectric.buildService(InvokerService.class, startedService(InvokerService.class)).create().startCommand(0, 1);
        UploadVideoService service = Robolectric.buildService(UploadVideoService.class, startedService(UploadVideoService.class))
                .create().startCommand(0, 1).get();
        // The service must stop itself rather than wait on the unfinished post.
        assertTrue(AppFlow.until(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void pendingPostIsSentAgainWhenTheConnectionComesBack() throws Exception {
        PostContent post = imagePost("reconnect" + System.nanoTime(), "#reconnect");
        PostManager.savePost(post, pending()); // its upload failed while offline
        // No screen of an earlier test is still counted as started in this JVM.
        for (String field : new String[]{"connectivityReceiver", "startedActivityCount"}) {
            java.lang.reflect.Field f = com.welderex.utils.Application.class.getDeclaredField(field);
            f.setAccessible(true);
            // Sets startedActivityCount to 0 and connectivityReceiver to null; the cast boxes 0 so
            // that both branches of the conditional are Object.
            f.set(null, "startedActivityCount".equals(field) ? (Object) 0 : null);
        }
        AppFlow.open(new Intent(app, com.welderex.PosterActivity.class)); // the app comes to the foreground
        // Drains the started-service queue, so only services started by the broadcast remain.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the screen started itself
        }
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Waits for a service to be queued before startedService reads it.
        assertTrue(AppFlow.until(() -> shadowOf(app).peekNextStartedService() != null));
        Intent again = startedService(UploadImageService.class);
        assertEquals(post.getPostId(), new Gson().fromJson(again.getStringExtra(PostManager.postContentKey), PostContent.class).getPostId());
    }

    @Test
    public void queuedImagePostStoppedFromTheProgressBarIsNeverSent() throws Exception {
        PostContent first = imagePost("first" + System.nanoTime(), "#first");
        PostContent stopped = imagePost("stopped" + System.nanoTime(), "#stopped");
        // The two posts are submitted back to back, so two UploadImageService intents are queued
        // in this order.
        new PostingHelper(first.getPostId(), app).submitPost(first);
        new PostingHelper(stopped.getPostId(), app).submitPost(stopped);
        Intent firstIntent = startedService(UploadImageService.class);
        Intent stoppedIntent = startedService(UploadImageService.class);
        // Only the first intent is handled at this point.
        org.robolectric.android.controller.IntentServiceController<UploadImageService> service =
                Robolectric.buildIntentService(UploadImageService.class, firstIntent).create().handleIntent();
        // The posting progress bar's stop button, for the post still waiting in the queue.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent("IMGSTOPCURRENTPOSTING").putExtra("UNIQUEKEY", stopped.getPostId()));
        // Running the main looper delivers the stop broadcast before the second intent reaches the
        // service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        service.get().onStartCommand(stoppedIntent, 0, 2); // handled on the service's own thread

        assertTrue(AppFlow.until(() -> PostManager.findPost(pending(), first.getPostId()) == null));
        // The stopped post has also left the pending store, even though it was never sent.
        assertEquals(null, PostManager.findPost(pending(), stopped.getPostId()));
        assertTrue(postStatus(first.getPostId()).contains("exmpId"));
        assertTrue(postStatus(stopped.getPostId()).contains("Not posted"));
    }

    /** What the backend says of the upload with this key. */
    private static String postStatus(String key) throws Exception {
        // The key goes in as uniqueId, and the reply text is returned without parsing.
        try (java.io.InputStream in = new java.net.URL("https://app.example/api/ixnorix/poststatus?client=Android&uniqueId="
                + key + "&uId=" + AppUtils.userPrefix).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static void ffmpeg(String... args) throws Exception {
        // -y makes ffmpeg overwrite an existing output file without asking.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("/usr/bin/ffmpeg", "-y"));
        command.addAll(java.util.Arrays.asList(args));
        Process run = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end and dropped, so a full pipe cannot block the process
        // before waitFor.
        run.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        // A non-zero exit code fails the test.
        assertEquals(0, run.waitFor());
    }

    /** The next service the app started with the given class, skipping others. */
    private Intent startedService(Class<?> service) {
        Intent sent;
        do {
            // Each call removes an intent from the queue, so services skipped here are also gone
            // for later calls.
            sent = shadowOf(app).getNextStartedService();
        } while (sent != null && !service.getName().equals(sent.getComponent().getClassName()));
        // Fails when the queue runs out without a match.
        assertNotNull(sent);
        return sent;
    }

    /** Room refuses queries on the main thread. */
    private static <T> T offMain(java.util.concurrent.Callable<T> query) {
        try {
            // Runs the query on a new single-thread executor and blocks for the result; any
            // failure is rethrown as IllegalStateException.
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
