package com.welderex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.gson.JsonObject;
import com.welderex.api.IxnoRixClient;
import com.welderex.feed2.ThumbnailItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import com.live.hootout.R;

@RunWith(RobolectricTestRunner.class)
public class PostActionJobsTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /** C8: the author opens the post's menu, edits the hashtags and saves them. */
    @Test
    public void authorEditsHashtagsOfPost() throws Exception {
        SignedInUser me = signIn("tagger");
        ThumbnailItem post = loadPost(makePost(me, "i", "#old", png()));
        FeedReactionsActivity screen = openPost(post);

        screen.findViewById(R.id.button_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        pickMenuItem(1);
        Dialog edit = nextDialog(menu);
        ((EditText) edit.findViewById(R.id.et_hashtags)).setText("cats #dogs");
        edit.findViewById(R.id.btn_save).performClick();

        assertTrue(AppFlow.until(() -> !edit.isShowing()));
        assertEquals("#cats,#dogs", loadPost(post.getExampleId()).getHashtags());
    }

    /**
     * C9 (image): the gallery save asks for the storage permissions first; once the user grants
     * them the post's picture is fetched from the CDN and copied into the gallery folder.
     */
    @Test
    public void savesPostImageToGalleryAfterGrantingStorage() throws Exception {
        SignedInUser author = SignedInUser.create("painter");
        signIn("viewer");
        byte[] picture = png();
        ThumbnailItem post = loadPost(makePost(author, "i", "#art", picture));
        FeedReactionsActivity screen = openPost(post);

        screen.findViewById(R.id.button_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        pickMenuItem(0);
        AlertDialog ask = (AlertDialog) nextDialog(menu);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.until(() -> shadowOf(screen).getLastRequestedPermission() != null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(screen.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        File saved = new File(Environment.getExternalStorageDirectory(), "Welderex/Gallery/" + post.getExampleId() + ".png");
        assertTrue(AppFlow.until(saved::exists));
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
    }

    /**
     * C9 (video): with storage granted, the gallery save downloads the clip, the watermark job
     * encodes it with ffmpeg and the result is copied into the gallery folder.
     */
    @Test
    public void savesPostVideoWithWatermarkToGallery() throws Exception {
        SignedInUser author = SignedInUser.create("filmer");
        signIn("watcher");
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] clip = fetch("https://cdn.app.example/events-trending/template.mp4");
        String video = upload(author, clip);
        ThumbnailItem post = loadPost(makePost(author, "video=" + video, "#clip", png()));
        FeedReactionsActivity screen = openPost(post);

        pickSaveToGalleryOnceLoaded(screen);
        runScheduledJob("VideoWatermarkJob", 180, 320, 1000);

        File saved = new File(Environment.getExternalStorageDirectory(), "Welderex/Gallery/" + post.getExampleId() + "_dw.mp4");
        assertTrue(AppFlow.until(saved::exists));
        assertFalse("the watermarked encode, not the raw clip", Arrays.equals(clip, Files.readAllBytes(saved.toPath())));
    }

    /** C9 (video) with a clip of odd size, 751x1252, which no even stretch in proportion fits. */
    @Test
    public void savesOddSizedPostVideoWithWatermarkToGallery() throws Exception {
        SignedInUser author = SignedInUser.create("oddfilmer");
        signIn("oddwatcher");
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String video = upload(author, fetch("https://cdn.app.example/events-trending/template.mp4"));
        ThumbnailItem post = loadPost(makePost(author, "video=" + video, "#clip", png()));
        FeedReactionsActivity screen = openPost(post);

        pickSaveToGalleryOnceLoaded(screen);
        AppFlow.until(() -> !JobManager.instance().getAllJobRequestsForTag("VideoWatermarkJob").isEmpty());
        JobRequest job = JobManager.instance().getAllJobRequestsForTag("VideoWatermarkJob").iterator().next();
        AppFlow.deviceKnowsClip(job.getExtras().getString("RAW_VID_PATH", ""), 751, 1252, 1000);
        AppFlow.runJob("VideoWatermarkJob");

        File saved = new File(Environment.getExternalStorageDirectory(), "Welderex/Gallery/" + post.getExampleId() + "_dw.mp4");
        assertTrue(AppFlow.until(saved::exists));
    }

    /**
     * C10: a downloaded post goes to other apps through ShareActivity, opened with the extras
     * PostDetailView.shareContent puts (the file, its kind, the post's link and text): it opens
     * the system chooser over a send intent carrying the file and the text.
     */
    @Test
    public void sharesDownloadedPostToOtherApps() throws Exception {
        signIn("sharer");
        File video = new File(context.getExternalFilesDir("HootVideos"), "77_dw.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("MEDIA_TYPE", "video");
        intent.putExtra("MEDIA_PATH", video.getAbsolutePath());
        intent.putExtra("MEDIA_LINK", "https://links.app.example/abc");
        intent.putExtra("MEDIA_MESSAGE", "#fun\n\nhttps://links.app.example/abc");

        Intent chooser = AppFlow.nextStarted(AppFlow.open(intent));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(android.net.Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("#fun\n\nhttps://links.app.example/abc", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * C10 from the post viewer: the user taps share on a picture post; with storage granted the
     * app fetches the picture, keeps a copy in the gallery folder and opens the share screen with
     * it, which offers the system chooser over a send intent carrying the picture and a text with
     * the post's share link.
     */
    @Test
    public void sharesPostFromViewerToOtherApps() throws Exception {
        SignedInUser author = SignedInUser.create("snapper");
        signIn("spreader");
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] picture = png();
        ThumbnailItem post = loadPost(makePost(author, "i", "#sun", picture));
        FeedReactionsActivity screen = openPost(post);
        tapOnceLoaded(screen, () -> screen.findViewById(R.id.btn_share).performClick());

        Intent share = AppFlow.nextStarted(screen);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(Environment.getExternalStorageDirectory(), "Welderex/Gallery/" + post.getExampleId() + ".png");
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
        Intent send = AppFlow.nextStarted(AppFlow.open(share)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        android.net.Uri media = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(picture, Files.readAllBytes(new File(media.getPath()).toPath()));
        assertEquals("https://app.example/appcontent/" + android.net.Uri.encode(com.welderex.utils.AesCipher.encrypt(String.valueOf(post.getExampleId()))),
                AppFlow.linkTarget(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    /**
     * C12: the sharing screen (no screen of the app hosts it yet) lists the user's friends; the
     * user ticks one and forwards the post, which the friend then finds among their
     * notifications.
     */
    @Test
    public void sharesPostWithFriendInsideApp() throws Exception {
        SignedInUser friend = SignedInUser.create("pal");
        SignedInUser me = signIn("forwarder");
        addFriend(friend);
        ThumbnailItem post = loadPost(makePost(me, "i", "#news", png()));
        ShareHost host = Robolectric.buildActivity(ShareHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ShareWithOthersFragment.newInstance(post)).commitNow();

        RecyclerView friends = host.findViewById(R.id.cardList);
        assertTrue(AppFlow.until(() -> rowOf(friends, friend.user.getDisplayName()) != null));
        rowOf(friends, friend.user.getDisplayName()).performClick();
        host.findViewById(R.id.btn_forward_post).performClick();

        assertTrue(AppFlow.until(() -> host.done > 0));
        String seen = get("https://app.example/api/profileapi/notifications?client=Android&uId=" + friend.id);
        assertTrue(seen, seen.contains("\"exId\":" + post.getExampleId() + ",") && seen.contains("\"act\":107"));
    }

    /**
     * C11 (up to the camera): the user picks "react" on a video post; the app downloads the clip,
     * sizes it and opens the side-by-side recording screen with the post as the parent.
     */
    @Test
    public void reactingToVideoPostOpensRecordingScreen() throws Exception {
        SignedInUser author = SignedInUser.create("dancer");
        signIn("reactor");
        String video = upload(author, fetch("https://cdn.app.example/events-trending/template.mp4"));
        ThumbnailItem post = loadPost(makePost(author, "video=" + video, "#dance", png()));
        Intent intent = new Intent(context, FeedReactionsReplyActivity.class);
        intent.putExtra("selectedFeedReactionThumbDTO", post);
        AppFlow.deviceKnowsClip(new File(context.getExternalFilesDir("HootVideos"), post.getExampleId() + ".mp4").getAbsolutePath(), 180, 320, 1000);
        Activity reply = AppFlow.open(intent);

        reply.findViewById(R.id.btn_react).performClick();

        Intent next = AppFlow.nextStarted(reply);
        assertEquals(com.welderex.duet.DuetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(post.getExampleId().intValue(), next.getIntExtra("parentId", 0));
    }

    /** C11 for a picture: the downloaded image goes to the recording screen without sizing a clip. */
    @Test
    public void reactingToImagePostOpensRecordingScreen() throws Exception {
        SignedInUser author = SignedInUser.create("painter");
        signIn("admirer");
        ThumbnailItem post = loadPost(makePost(author, "i", "#art", png()));
        Activity reply = AppFlow.open(new Intent(context, FeedReactionsReplyActivity.class)
                .putExtra("selectedFeedReactionThumbDTO", post));

        reply.findViewById(R.id.btn_react).performClick();

        Intent next = AppFlow.nextStarted(reply);
        assertEquals(com.welderex.duet.DuetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(post.getExampleId().intValue(), next.getIntExtra("parentId", 0));
    }

    /** Rule of C12: forwarding with no friend ticked asks for one and shares nothing. */
    @Test
    public void forwardingWithoutFriendAsksForOne() throws Exception {
        SignedInUser me = signIn("lonely");
        ThumbnailItem post = loadPost(makePost(me, "i", "#solo", png()));
        ShareHost host = Robolectric.buildActivity(ShareHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ShareWithOthersFragment.newInstance(post)).commitNow();

        host.findViewById(R.id.btn_forward_post).performClick();

        assertEquals(host.getString(R.string.please_select_a_friend), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.done);
    }

    /** C12: the sharing screen keeps one friend list when the device is turned and when it comes back from the back stack. */
    @Test
    public void sharingScreenKeepsOneFriendList() throws Exception {
        signIn("turner");
        org.robolectric.android.controller.ActivityController<ShareHost> host = Robolectric.buildActivity(ShareHost.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ShareWithOthersFragment.newInstance(new ThumbnailItem())).commitNow();
        host.recreate();
        androidx.fragment.app.FragmentManager screens = host.get().getSupportFragmentManager();
        screens.beginTransaction().replace(android.R.id.content, new androidx.fragment.app.Fragment()).addToBackStack(null).commit();
        screens.executePendingTransactions();
        screens.popBackStackImmediate();
        assertEquals(1, screens.findFragmentById(android.R.id.content).getChildFragmentManager().getFragments().size());
    }

    /** C12: the user forwards the post and leaves the sharing screen before the reply comes. */
    @Test
    public void replyAfterLeavingSharingScreenIsDropped() throws Exception {
        SignedInUser friend = SignedInUser.create("mate");
        SignedInUser me = signIn("leaver");
        addFriend(friend);
        ThumbnailItem post = loadPost(makePost(me, "i", "#gone", png()));
        ShareHost host = Robolectric.buildActivity(ShareHost.class).setup().get();
        ShareWithOthersFragment share = ShareWithOthersFragment.newInstance(post);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, share).commitNow();
        RecyclerView friends = host.findViewById(R.id.cardList);
        assertTrue(AppFlow.until(() -> rowOf(friends, friend.user.getDisplayName()) != null));
        rowOf(friends, friend.user.getDisplayName()).performClick();
        AppFlow.replyAfter("/sharecontent", () -> {
            host.findViewById(R.id.btn_forward_post).performClick();
            host.getSupportFragmentManager().beginTransaction().remove(share).commitNow();
        });
        assertEquals(0, host.done);
    }

    /** A screen hosting the friends sharing screen, as it requires of its host. */
    public static class ShareHost extends com.welderex.custom.MyFeedsReplyActivity implements ShareWithOthersFragment.OnActionListener {
        int done;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(new android.widget.FrameLayout(this));
        }

        @Override
        public void onActionDone() {
            done++;
        }
    }

    /** Rule of C8: emptied hashtags are refused on the device and the post keeps its own. */
    @Test
    public void emptyHashtagsAreNotSaved() throws Exception {
        SignedInUser me = signIn("untagger");
        ThumbnailItem post = loadPost(makePost(me, "i", "#keep", png()));
        FeedReactionsActivity screen = openPost(post);

        screen.findViewById(R.id.button_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        pickMenuItem(1);
        Dialog edit = nextDialog(menu);
        ((EditText) edit.findViewById(R.id.et_hashtags)).setText("");
        edit.findViewById(R.id.btn_save).performClick();

        assertEquals(screen.getString(R.string.hashtag) + " " + screen.getString(R.string.cannot_be_empty),
                ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        assertEquals("#keep", loadPost(post.getExampleId()).getHashtags());
    }

    // ---- helpers

    /** The shown row of the list whose name is the given one. */
    private static android.view.View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView shown = list.getChildAt(i).findViewById(R.id.tvprofName);
            if (shown != null && name.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The logged-in user adds a friend, as the other user's profile screen does. */
    private static void addFriend(SignedInUser friend) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new com.welderex.api.SocialApi("PostActionJobsTest") {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onDataLoaded(Object data) {
                reply.set(data);
            }

            @Override
            public void onError() {
                reply.set("error");
            }
        }.createOrDeleteChannel(friend.id, null, true);
        AppFlow.until(() -> reply.get() != null);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The device's part of a video job: the platform runs the android-job work the app scheduled
     * (Robolectric's JobScheduler only keeps it), and its media framework knows the downloaded
     * clip's size and length.
     */
    private void runScheduledJob(String tag, int width, int height, int durationMs) {
        AppFlow.until(() -> !JobManager.instance().getAllJobRequestsForTag(tag).isEmpty());
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            AppFlow.deviceKnowsClip(request.getExtras().getString("RAW_VID_PATH", ""), width, height, durationMs);
            JobProxy.Common system = new JobProxy.Common(context, new JobCat("system"), request.getJobId());
            JobRequest pending = system.getPendingRequest(true, true);
            if (pending != null) {
                system.executeJobRequest(pending, null);
            }
        }
    }

    /** A new user, logged in on the device, and the app started (it reads the account at start). */
    private SignedInUser signIn(String name) throws Exception {
        SignedInUser user = SignedInUser.login(context, name);
        AppFlow.start();
        return user;
    }

    /**
     * The user picks "Save to gallery" in the post's menu; while the media is still loading the
     * app asks to try again later, and the user does.
     */
    private static void pickSaveToGalleryOnceLoaded(Activity screen) {
        tapOnceLoaded(screen, () -> {
            screen.findViewById(R.id.button_more).performClick();
            pickMenuItem(0);
        });
    }

    /** The user does the action; while the media is still loading the app asks to try again later, and the user does. */
    private static void tapOnceLoaded(Activity screen, Runnable action) {
        String wait = "Please wait while file is loading and try again later";
        boolean[] done = {false};
        AppFlow.until(() -> {
            if (!done[0]) {
                ShadowToast.reset();
                action.run();
                ShadowLooper.idleMainLooper();
                done[0] = !wait.equals(ShadowToast.getTextOfLatestToast());
            }
            return done[0];
        });
    }

    /** Clicks an item of the list dialog just shown. */
    private static void pickMenuItem(int position) {
        AppFlow.until(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The next dialog shown after the given one. */
    private static Dialog nextDialog(Dialog after) {
        AppFlow.until(() -> ShadowDialog.getLatestDialog() != after);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the post as the user's content grid does (ContentFragment.startDetail). */
    private FeedReactionsActivity openPost(ThumbnailItem item) throws Exception {
        Intent intent = new Intent(context, FeedReactionsActivity.class);
        intent.putExtra("mainFeedThumbnailDTO", item);
        intent.putExtra("eId", item.getEid());
        ArrayList<ThumbnailItem> items = new ArrayList<>();
        items.add(item);
        Bundle bundle = new Bundle();
        bundle.putSerializable("listMainFeeds", items);
        intent.putExtra("bundleListMainFeeds", bundle);
        intent.putExtra("fromPage", "ContentFragment");
        intent.putExtra("NAV_FROM_CONTENT_FRAGMENT_ENABLE_DELETE", true);
        FeedReactionsActivity screen = AppFlow.open(intent);
        AppFlow.until(() -> screen.findViewById(R.id.button_more) != null
                && screen.findViewById(R.id.button_more).getVisibility() == android.view.View.VISIBLE);
        return screen;
    }

    /** The post as the app reads it back from the backend. */
    private static ThumbnailItem loadPost(int exId) {
        AtomicReference<ThumbnailItem> out = new AtomicReference<>();
        new IxnoRixClient("PostActionJobsTest") {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onDataLoaded(Object data) {
                out.set((ThumbnailItem) data);
            }

            @Override
            public void onError() {
            }
        }.loadSinglePost(String.valueOf(exId));
        AppFlow.until(() -> out.get() != null);
        return out.get();
    }

    /** A public post of the user, made through the backend's post call as the app's uploaders send it. */
    private static int makePost(SignedInUser user, String cType, String tags, byte[] thumb) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("cType", cType);
        data.addProperty("title", " ");
        data.addProperty("tags", tags);
        JsonObject body = new JsonObject();
        body.addProperty("client", "android");
        body.addProperty("uId", user.id);
        body.addProperty("cType", cType);
        body.add("data", data);
        body.addProperty("CHANNELS", "nochannel");
        body.addProperty("UNIQUEID", "test-" + System.nanoTime());
        body.addProperty("thumb", java.util.Base64.getEncoder().encodeToString(thumb));
        JsonObject reply = send("https://service.example/postrender", body.toString());
        return Integer.parseInt(reply.get("exmpId").getAsString());
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Uploads a clip as the app's video uploader does (one part "filecontent"); returns its media id. */
    private static String upload(SignedInUser user, byte[] clip) throws Exception {
        String boundary = "----clip" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL("https://media-app.example/webmaths/uploadblob").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            String head = "";
            String[][] fields = {{"EXPFileType", "VIDEO"}, {"fileType", "formulaVideo"}, {"action", "1"}, {"uId", user.id}, {"client", "Android"}};
            for (String[] f : fields) {
                head += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
            }
            head += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"filecontent\"; filename=\"clip.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(clip);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject send(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return new com.google.gson.Gson().fromJson(body.toString("UTF-8"), JsonObject.class);
    }
}
