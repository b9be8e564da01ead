/*
 * Drives the app's content-creation flows end to end under Robolectric, each test clicking through
 * real activities and fragments instead of calling their logic directly. A test signs a user in,
 * opens a screen with AppFlow, acts on its views and follows the Intents it starts through
 * started(). Where a flow posts something, it runs the queued services with runUploads() and reads
 * the result back through userPosts(). Most creator tests reach the page through the static
 * CreatorActivity.cameraController, so they must first open the creator with openCreator(), which
 * waits until its camera fragment has resumed. The remaining tests check template element
 * gestures, drag and drop, and the video Exporter's cancel and error paths.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the simulated Android runtime and the shadows that let the tests register
 * media metadata and frames, grant permissions, and collect the activities and services the app
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatorJobsTest {

    /**
     * Application context shared by every test and helper; it builds Intents, gives the cache and
     * external-files folders, and is cast to Application so its shadow can be asked for started
     * services and granted permissions.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /** F2: the creator's text page, posted through the poster and the upload to the backend. */
    @Test
    public void textPagePostReachesBackend() throws Exception {
        // The returned user's id is what userPosts later queries, so only this user's posts are
        // checked.
        SignedInUser me = SignedInUser.login(context, "writer");
        // As CreatorOptionsDialog.openCreatorCamera starts the creator.
        Intent start = new Intent(context, CreatorActivity.class);
        start.putExtra("IS_REPLYMODE", false);
        start.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        // Opens the creator through openCreator (permissions granted, camera fragment resumed),
        // switches to the text page and types the text into its editor.
        CreatorActivity creator = writeOnTextPage(start, "Hello from the text page");
        // The page counts down the characters left of its 115.
        android.widget.TextView left = creator.findViewById(com.live.hootout.R.id.tvTextLimit);
        // The expected count is 115 minus the typed text's length: "Hello from the text page" has
        // 24 characters, so 115 - 24 = 91. Asserting the result of until makes the test fail here
        // if the counter never reaches it.
        assertTrue(AppFlow.until(() -> "91".equals(left.getText().toString())));
        CreatorActivity.cameraController.getDoneButton().performClick();
        // started() takes the next started Intent that names a component, so the first one after
        // the done click must be the poster screen.
        Intent poster = started(creator);
        assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
        PosterActivity posterScreen = AppFlow.open(poster);
        // The post button may not exist yet when the screen opens, so the test polls for it before
        // clicking.
        AppFlow.until(() -> posterScreen.findViewById(com.live.hootout.R.id.btn_post) != null);
        posterScreen.findViewById(com.live.hootout.R.id.btn_post).performClick();
        // After the post click, the next component Intent is expected to open the feed screen.
        Intent feed = started(creator);
        assertEquals(com.welderex.home_page.MyPostActivity.class.getName(), feed.getComponent().getClassName());
        AppFlow.open(feed);
        // Robolectric only records started services, so the upload has to be run by hand before
        // the backend can hold the post.
        runUploads();
        // Polls the backend, running uploads again on each round, until the user has at least one
        // post.
        java.util.List<com.welderex.feed2.ThumbnailItem> posts = userPosts(me.id, 1);
        assertEquals(1, posts.size());
        assertEquals("t", posts.get(0).getConType());
    }

    /** Rule of F2: a reply written on the text page joins the parent's thread. */
    @Test
    public void replyFromTextPageJoinsThread() throws Exception {
        SignedInUser me = SignedInUser.login(context, "replier");
        // The parent is posted after login, so it belongs to the same user who writes the reply.
        int parent = imagePost();
        // As MyFeedsReplyActivity.startReply starts the creator.
        Intent start = new Intent(context, CreatorActivity.class);
        start.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
        start.putExtra("IS_REPLYMODE", true);
        // The String cast picks the putExtra(String, String) overload, so the extra is present
        // with a null value.
        start.putExtra("CHANNELS", (String) null);
        start.putExtra("parentId", parent);
        start.putExtra("IS_REPLY_TO_ALL", false);
        CreatorActivity creator = writeOnTextPage(start, "My answer");
        CreatorActivity.cameraController.getDoneButton().performClick();
        Intent feed = started(creator);
        assertEquals(com.welderex.home_page.MyPostActivity.class.getName(), feed.getComponent().getClassName());
        AppFlow.open(feed);
        runUploads();
        // The minimum is 2 because this user now owns both the image parent and the text reply;
        // the filter on "t" picks the reply, and get() throws if no text post came back.
        com.welderex.feed2.ThumbnailItem reply = userPosts(me.id, 2).stream().filter(p -> "t".equals(p.getConType())).findFirst().get();
        // The reply's parent id must equal the id imagePost read back for the parent.
        assertEquals(Integer.valueOf(parent), reply.getParId());
    }

    /** F2, F10: a recording (handed in where the recorder's result arrives), its cover chosen, posted as a video. */
    @Test
    public void recordingIsPostedWithTheChosenCover() throws Exception {
        SignedInUser me = SignedInUser.login(context, "recorder");
        CreatorActivity creator = openCreator(new Intent(context, CreatorActivity.class).putExtra("IS_REPLYMODE", false));
        // The clip sits in the folder named by CreatorMediaFragment.fileName under the external
        // TEMP folder, the path the segment list below names.
        java.io.File clip = new java.io.File(context.getExternalFilesDir("TEMP"), com.welderex.ui.CreatorMediaFragment.fileName + "/rc_seg_1.mp4");
        clip.getParentFile().mkdirs();
        // Builds a real three-second test-pattern clip with the host's ffmpeg; -y overwrites a
        // file left by an earlier run.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=3",
                "-pix_fmt", "yuv420p", clip.getAbsolutePath()).redirectErrorStream(true).start();
        // Output and error are merged and drained so the process cannot stall on a full pipe
        // before waitFor.
        ffmpeg.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        // Exit code 0 means the clip was written.
        assertEquals(0, ffmpeg.waitFor());
        // The platform's decoder stands in for Robolectric's: 3 s, one coloured frame every 200 ms.
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> clip.getAbsolutePath());
        // The segment and the path named after its folder plus ".mp4" both get the same metadata,
        // so whichever of the two is opened reports 3000 ms.
        for (String path : new String[]{clip.getAbsolutePath(), clip.getParent() + ".mp4"}) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "240");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320");
        }
        // Registers 15 frames at 0, 200, ..., 2800 ms, each with its own colour: red is ms/12 and
        // blue is 255 - ms/12 (integer division). At 600 ms that gives red 50 and blue 205.
        for (int ms = 0; ms < 3000; ms += 200) {
            android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
            frame.eraseColor(android.graphics.Color.rgb(ms / 12, 0, 255 - ms / 12));
            // addFrame takes its time in microseconds, hence ms * 1000L.
            ShadowMediaMetadataRetriever.addFrame(org.robolectric.shadows.util.DataSource.toDataSource(clip.getAbsolutePath()), ms * 1000L, frame);
        }
        // As the recorder leaves a take: its segment listed, then its result handed on.
        CreatorActivity.cameraController.getCameraFragment().fileList.add(clip.getAbsolutePath());
        CreatorActivity.cameraController.getVideoEditor().onRecordFinished();

        CreatorActivity.cameraController.getDoneButton().performClick();
        // Pressing done after the recording opens the cover selector, which is launched from the
        // Intent the creator started.
        VideoThumbnailSelectorActivity selector = AppFlow.open(started(creator));
        androidx.recyclerview.widget.RecyclerView thumbs = selector.findViewById(com.live.hootout.R.id.cover_thumbnail_recyclerview);
        // More than 3 thumbnails are needed for index 3 to exist; the fourth thumbnail is the one
        // picked.
        assertTrue(AppFlow.until(() -> thumbs.getChildCount() > 3));
        thumbs.getChildAt(3).performClick();
        selector.findViewById(com.live.hootout.R.id.btn_ok).performClick();
        PosterActivity poster = AppFlow.open(started(creator));
        AppFlow.until(() -> poster.findViewById(com.live.hootout.R.id.btn_post) != null);
        poster.findViewById(com.live.hootout.R.id.btn_post).performClick();
        // The system runs the render the video page scheduled, on a worker thread.
        AppFlow.runJob("VideoProcessJob");
        // Only once the job has finished is the next Intent expected to open the feed.
        assertEquals(com.welderex.home_page.MyPostActivity.class.getName(), started(creator).getComponent().getClassName());

        // The first post read back is the video just posted.
        com.welderex.feed2.ThumbnailItem posted = userPosts(me.id, 1).get(0);
        assertEquals("video", posted.getCTyp());
        android.graphics.Bitmap cover;
        // Downloads the cover stored for the post, named by the post's content version, and
        // decodes it.
        try (java.io.InputStream in = new java.net.URL("https://cdn.example/" + posted.getContentVersion() + ".png").openStream()) {
            cover = android.graphics.BitmapFactory.decodeStream(in);
        }
        // Samples the centre pixel. The expected colour is the 600 ms frame's rgb(50, 0, 205):
        // 600/12 = 50 and 255 - 50 = 205. The tolerance of 8 absorbs colour drift from encoding.
        int chosen = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        assertTrue(Math.abs(android.graphics.Color.red(chosen) - 50) < 8 && Math.abs(android.graphics.Color.blue(chosen) - 205) < 8);
    }

    /** The text page's preview (nothing opens it yet) shows the done button. */
    @Test
    public void textPagePreviewShowsDoneButton() throws Exception {
        SignedInUser.login(context, "previewer");
        writeOnTextPage(new Intent(context, CreatorActivity.class).putExtra("IS_REPLYMODE", false), "A caption");
        // Calls the preview directly, then checks that the done button is visible.
        CreatorActivity.cameraController.getTextFragment().showPreview();
        assertEquals(android.view.View.VISIBLE, CreatorActivity.cameraController.getDoneButton().getVisibility());
    }

    /** The event grid (no screen opens it yet) asks the backend for the event's templates as it opens. */
    @Test
    public void eventGridLoadsTheEventsTemplates() throws Exception {
        SignedInUser.login(context, "eventer");
        // The creator is opened so the event grid can be added onto its content view.
        CreatorActivity creator = openCreator(new Intent(context, CreatorActivity.class).putExtra("IS_REPLYMODE", false));
        // The grid has no event name yet (the creator asks for its own events by name).
        AppFlow.replyAfter("/geteventsdata?client=android&sKey=&", () -> creator.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new com.welderex.ui.EventListFragment()).commitNow());
    }

    /** The audio mix (nothing starts it yet) with ffmpeg busy goes on to the editor with the clip, unmixed. */
    @Test
    public void audioMixWithBusyFfmpegStillOpensTheClip() throws Exception {
        SignedInUser.login(context, "mixer");
        openCreator(new Intent(context, CreatorActivity.class).putExtra("IS_REPLYMODE", false));
        // The creator's media fragment, reached through the static controller once openCreator has
        // returned.
        com.welderex.ui.CreatorMediaFragment media = CreatorActivity.cameraController.getCameraFragment();
        // Replaces the fragment's ffmpeg handler and starts a 30-second silent-audio command that
        // discards its output, so the handler is still busy when the mix callback runs.
        media.ffmpegHandler = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(context, "busy");
        media.ffmpegHandler.execute(new String[]{"-f", "lavfi", "-i", "anullsrc", "-t", "30", "-f", "null", "-"}, null,
                new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler());
        // Set to a different path first, so the final assertion shows the callback replaced it
        // with the clip.
        media.rawVideoPath = "/sdcard/raw.mp4";
        String clip = context.getCacheDir() + "/clip.mp4";
        // The callback class is loaded by name and built with its (fragment, path) constructor;
        // setAccessible lets the test call that constructor whatever its access.
        java.lang.reflect.Constructor<?> mix = Class.forName("com.welderex.ui.AudioMixCallback")
                .getDeclaredConstructor(com.welderex.ui.CreatorMediaFragment.class, String.class);
        mix.setAccessible(true);
        try {
            ((CreatorActivity.StringCallback) mix.newInstance(media, clip)).onResult(clip);
        } finally {
            // Stops the 30-second command even if onResult throws, so it does not outlive the
            // test.
            media.ffmpegHandler.killRunningProcesses();
        }
        assertEquals(clip, media.rawVideoPath);
    }

    /** Opens the creator with the given start, the camera and microphone allowed earlier. */
    private CreatorActivity openCreator(Intent start) throws Exception {
        // Grants the camera, microphone and storage permissions before the creator opens, so its
        // permission checks pass.
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        CreatorActivity creator = AppFlow.open(start);
        // Waits until the camera fragment exists and has resumed; callers then use the static
        // cameraController, which is only usable once this holds.
        AppFlow.until(() -> CreatorActivity.cameraController.getCameraFragment() != null
                && CreatorActivity.cameraController.getCameraFragment().isResumed());
        return creator;
    }

    /** Opens the creator with the given start, goes to its text page and types the text. */
    private CreatorActivity writeOnTextPage(Intent start, String text) throws Exception {
        CreatorActivity creator = openCreator(start);
        // Switches to the text page; its fragment and view appear some time after the click, hence
        // the wait before the editor is read.
        creator.findViewById(com.live.hootout.R.id.button_open_text).performClick();
        AppFlow.until(() -> CreatorActivity.cameraController.getTextFragment() != null
                && CreatorActivity.cameraController.getTextFragment().getView() != null);
        // The text editor's input view is cast to EditText so its text can be set directly.
        EditText input = (EditText) CreatorActivity.cameraController.getTextFragment().getTextEditor().getInputView();
        input.setText(text);
        return creator;
    }

    /** An image post of the logged-in user through the app's posting code; returns its id. */
    private int imagePost() throws Exception {
        java.io.File image = new java.io.File(context.getCacheDir(), "parent.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        // Fills the 64 x 64 bitmap with one opaque colour; PNG is lossless, so the quality
        // argument of 100 has no effect.
        bitmap.eraseColor(0xff33aa66);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // nanoTime makes the key differ from one call to the next, so repeated parents get
        // distinct keys.
        String key = "parent" + System.nanoTime();
        com.welderex.utils.PostingHelper helper = new com.welderex.utils.PostingHelper(key, context);
        // Builds the post record from an image item for the written file and submits it through
        // the app's own posting helper.
        helper.submitPost(helper.buildPostRecord(helper.createImageItem(image.getAbsolutePath()), image.getAbsolutePath(), true, key,
                "i", true, false, 0, null, null, null, 0, null, null, null, null, null, null, null, false, 0L));
        // Runs the upload the submit started, so the backend holds the parent before it is read
        // back.
        runUploads();
        java.util.List<com.welderex.feed2.ThumbnailItem> posts = userPosts(com.welderex.utils.AppUtils.userPrefix, 1);
        // The first post read back is taken as the parent, and its eid is returned.
        return posts.get(0).getEid();
    }

    /** The next activity with a component the given one starts (system intents are skipped). */
    private static Intent started(android.app.Activity activity) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        // One-element array so the lambda can store the Intent it finds.
        Intent[] found = new Intent[1];
        AppFlow.until(() -> {
            Intent next;
            // Drains the started-activity queue, dropping Intents without a component, and stops
            // at the first one that names a component, so later Intents stay queued for the next
            // call.
            while (found[0] == null && (next = shadow.getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // If polling gives up without a component Intent, the test fails with "nothing started".
        assertNotNull("nothing started", found[0]);
        return found[0];
    }

    /** Runs the processing and upload services the app started, as the system would. */
    private void runUploads() {
        org.robolectric.shadows.ShadowApplication app = shadowOf((android.app.Application) context);
        Intent service;
        // Reads the started-service queue until it is empty; services started while an earlier one
        // runs are queued and handled in the same call.
        while ((service = app.getNextStartedService()) != null) {
            // An Intent without a component gets an empty name, which matches none of the service
            // classes.
            String name = service.getComponent() == null ? "" : service.getComponent().getClassName();
            for (Class<? extends android.app.Service> type : java.util.Arrays.asList(com.welderex.utils.service.UploadImageService.class,
                    com.welderex.utils.service.VideoProcessorService.class, com.welderex.utils.service.UploadVideoService.class)) {
                // Only the image upload, video processing and video upload services are run; any
                // other started service is taken off the queue and skipped.
                if (name.equals(type.getName())) {
                    // Creates the service and delivers one start command with flags 0 and start id
                    // 1, as the system would after startService.
                    org.robolectric.Robolectric.buildService(type, service).create().startCommand(0, 1);
                }
            }
        }
    }

    /** The user's posts as the app reads them back from the backend, once there are at least min. */
    private java.util.List<com.welderex.feed2.ThumbnailItem> userPosts(String userId, int min) {
        // One list shared across polling rounds; each successful load clears it and refills it.
        java.util.List<com.welderex.feed2.ThumbnailItem> posts = new java.util.ArrayList<>();
        AppFlow.until(() -> {
            // Uploads are run on every round, so work queued late still reaches the backend before
            // the next read.
            runUploads();
            // Set by either callback, so the inner wait ends on an error as well as on data.
            boolean[] done = new boolean[1];
            new com.welderex.api.IxnoRixClient("test") {
                // Loading indicators are no-ops because no screen is shown.
                @Override protected void showLoading() { }
                @Override protected void hideLoading() { }
                @Override public void onError() { done[0] = true; }
                @Override public void onDataLoaded(Object data) {
                    posts.clear();
                    com.welderex.feed2.ThumbnailResponse r = (com.welderex.feed2.ThumbnailResponse) data;
                    // A null response or container leaves the list empty, so the round counts as
                    // too few posts.
                    if (r != null && r.getThumbnailContainer() != null) {
                        posts.addAll(r.getThumbnailContainer());
                    }
                    done[0] = true;
                }
            }.loadUserContent(0, userId);
            AppFlow.until(() -> done[0]);
            // The round succeeds once at least min posts came back. For example, with min 2 and
            // only the parent uploaded so far, polling goes on.
            return posts.size() >= min;
        });
        return posts;
    }

    /** F4: a link's data fetched into the link screen, then the creator opened with the share template. */
    @Test
    public void linkOpensCreatorWithShareTemplate() throws Exception {
        SignedInUser.login(context, "linker");
        // As CreatorOptionsDialog opens it for the "link" option.
        com.welderex.ui.common.LinkActivity link = AppFlow.open(new Intent(context, com.welderex.ui.common.LinkActivity.class));
        androidx.appcompat.widget.SearchView search = link.findViewById(com.live.hootout.R.id.link_searchview);
        // Submitting the query starts the fetch of the link's data.
        search.setQuery("news.example/markets-rally-today", true);
        EditText title = link.findViewById(com.live.hootout.R.id.et_title);
        // Waits until the fetched title is filled in and the post button has appeared.
        assertTrue(AppFlow.until(() -> title.getText().toString().equals("Markets rally today")
                && link.findViewById(com.live.hootout.R.id.btn_post).getVisibility() == android.view.View.VISIBLE));
        // The expected hashtags are the title's words in lower case, each with "#" in front.
        assertEquals("#markets #rally #today", ((EditText) link.findViewById(com.live.hootout.R.id.et_hashtags)).getText().toString());
        link.findViewById(com.live.hootout.R.id.btn_post).performClick();
        Intent creator = started(link);
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertTrue(creator.getBooleanExtra("FROM_LINK_ACTIVITY", false));
        assertEquals("news.example/markets-rally-today", creator.getStringExtra("URL"));
        // The template travels as a JSON string extra, so it is parsed back with Gson to check its
        // id.
        com.welderex.model.EventsDataDTO template = new com.google.gson.Gson().fromJson(
                creator.getStringExtra("URL_DRIVEN_EVENTS_DATA_DTO"), com.welderex.model.EventsDataDTO.class);
        assertEquals(5704393160655997L, template.getEventDataId());
    }

    /** Rule of F4: a template picked on the link screen replaces the share template. */
    @Test
    public void linkWithPickedTemplate() throws Exception {
        SignedInUser.login(context, "picker");
        com.welderex.ui.common.LinkActivity link = AppFlow.open(new Intent(context, com.welderex.ui.common.LinkActivity.class));
        androidx.appcompat.widget.SearchView search = link.findViewById(com.live.hootout.R.id.link_searchview);
        // The query is set without submitting; here the title is expected only after a template is
        // picked and posted.
        search.setQuery("news.example/harbour-festival", false);
        link.findViewById(com.live.hootout.R.id.btn_select_template).performClick();
        androidx.fragment.app.Fragment selector = link.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_TEMPLATE_SELECTOR");
        androidx.recyclerview.widget.RecyclerView list = selector.getView().findViewById(com.live.hootout.R.id.template_recycler_view);
        assertTrue(AppFlow.until(() -> {
            // A RecyclerView adds its item views only during layout, so each round measures and
            // lays the list out at 1080 x 1920 before counting its children.
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 1;
        }));
        // Picks the second template in the list.
        list.getChildAt(1).performClick();
        selector.getView().findViewById(com.live.hootout.R.id.btn_post).performClick();
        EditText title = link.findViewById(com.live.hootout.R.id.et_title);
        assertTrue(AppFlow.until(() -> title.getText().toString().equals("Harbour festival")));
        link.findViewById(com.live.hootout.R.id.btn_post).performClick();
        Intent creator = started(link);
        com.welderex.model.EventsDataDTO template = new com.google.gson.Gson().fromJson(
                creator.getStringExtra("URL_DRIVEN_EVENTS_DATA_DTO"), com.welderex.model.EventsDataDTO.class);
        assertEquals(5704393160655960L, template.getEventDataId());
    }

    /** Rule of F4: a link whose page image can't be fetched gets the app's blank landscape image. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void linkWithoutItsPageImageGetsTheBlankOne() throws Exception {
        SignedInUser.login(context, "blanklinker");
        com.welderex.ui.common.LinkActivity link = AppFlow.open(new Intent(context, com.welderex.ui.common.LinkActivity.class));
        // The page image's download has nowhere to be written.
        new java.io.File(link.getExternalFilesDir("TEMP/" + com.welderex.ui.CreatorMediaFragment.fileName), "WEBIMAGE.webp/taken").mkdirs();
        ((androidx.appcompat.widget.SearchView) link.findViewById(com.live.hootout.R.id.link_searchview)).setQuery("news.example/night-lights", true);
        // Waits until the latest toast shows the app's "could not be fetched" text.
        assertTrue(AppFlow.until(() -> context.getString(com.live.hootout.R.string.image_data_could_not_be_fetched)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        String image = com.welderex.template.StoryFields.getImagePath();
        // The path is the assertion message so a failure shows what was set; the fallback image
        // must exist and be non-empty.
        assertTrue(image, image != null && image.endsWith("/landscape_blank.webp") && new java.io.File(image).length() > 0);
    }

    /**
     * F5: text to content: a template picked, its fields filled, then the creator opened with them;
     * the template's title element on the creator's page shows the typed title.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = NoGifDecoder.class)
    public void textToContentOpensCreatorWithFields() throws Exception {
        SignedInUser.login(context, "texter");
        com.welderex.ui.common.TextToContentActivity screen = AppFlow.open(
                new Intent(context, com.welderex.ui.common.TextToContentActivity.class));
        // Waits until the template selector is added and its list has at least one item.
        assertTrue(AppFlow.until(() -> screen.getSupportFragmentManager().findFragmentByTag("TAG_TEMPLATE_SELECTOR_FRAGMENT") != null
                && ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(com.live.hootout.R.id.template_recycler_view)).getAdapter() != null
                && ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(com.live.hootout.R.id.template_recycler_view)).getAdapter().getItemCount() > 0));
        // Posting from the selector with its current selection moves on to the text-to-content
        // fragment, which the next wait checks for.
        screen.findViewById(com.live.hootout.R.id.btn_post).performClick();
        assertTrue(AppFlow.until(() -> screen.getSupportFragmentManager().findFragmentByTag("TAG_TEXT_TO_CONTENT_FRAGMENT") != null
                && screen.findViewById(com.live.hootout.R.id.btn_submit) != null));
        androidx.recyclerview.widget.RecyclerView types = screen.findViewById(com.live.hootout.R.id.recyclerview_text_to_content_type);
        assertTrue(AppFlow.until(() -> types.findViewHolderForAdapterPosition(0) != null));
        // The first type row, checked to be "text" before it is clicked.
        android.view.View text = types.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("text", ((android.widget.TextView) text.findViewById(com.live.hootout.R.id.type_text)).getText().toString());
        text.performClick();
        java.util.List<EditText> inputs = new java.util.ArrayList<>();
        // Clicking the text type fills the details holder; its two inputs, in view order, are the
        // title and then the description.
        collectInputs(screen.findViewById(com.live.hootout.R.id.layout_details_holder), inputs);
        assertEquals(2, inputs.size());
        inputs.get(0).setText("Rain tomorrow");
        inputs.get(1).setText("Take an umbrella");
        screen.findViewById(com.live.hootout.R.id.btn_submit).performClick();
        Intent creator = started(screen);
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertTrue(creator.getBooleanExtra("FROM_TEXT_TO_CONTENT_ACTIVITY", false));
        // Map.equals compares entries only, so the immutable Map.of matches whatever map
        // implementation was serialised into the bundle.
        assertEquals(java.util.Map.of("$Title", "Rain tomorrow", "$Desc", "Take an umbrella"),
                creator.getBundleExtra("TEXT_TO_CONTENT_DATA_BUNDLE").getSerializable("TEXT_TO_CONTENT_DATA_MAP"));
        CreatorActivity opened = AppFlow.open(creator);
        // A creator opened from text to content applies the template's event straight away.
        assertTrue(opened.isEventAppliedMode());
        android.view.ViewGroup page = opened.findViewById(com.live.hootout.R.id.rlOverLayCameraAddWidget);
        // The page must end up with exactly one shown EditText, the template's title element,
        // holding the typed title.
        assertTrue(AppFlow.until(() -> {
            java.util.List<EditText> texts = new java.util.ArrayList<>();
            collectInputs(page, texts);
            return texts.size() == 1 && "Rain tomorrow".equals(texts.get(0).getText().toString()) && texts.get(0).isShown();
        }));
    }

    /** The host JVM has no native GIF decoder (the text element's spinner): a GIF fails to open, as an unreadable file does. */
    @org.robolectric.annotation.Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
    public static class NoGifDecoder {
        /**
         * Runs nothing in place of the class's static initializer.
         */
        @org.robolectric.annotation.Implementation
        protected static void __staticInitializer__() {
        }

        @org.robolectric.annotation.Implementation
        protected void __constructor__(android.content.res.AssetFileDescriptor file) throws java.io.IOException {
            // Closes the descriptor before failing, so no open file is left behind; the
            // IOException then reaches the caller like one from an unreadable file.
            file.close();
            throw new java.io.IOException("no GIF decoder");
        }
    }

    /**
     * Depth-first search in child order, so the inputs come out in layout order and callers can
     * index them as title then description.
     */
    private static void collectInputs(android.view.ViewGroup group, java.util.List<EditText> inputs) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof EditText) {
                inputs.add((EditText) child);
            } else if (child instanceof android.view.ViewGroup) {
                collectInputs((android.view.ViewGroup) child, inputs);
            }
        }
    }

    /** F6: a link attached from the creator's gallery panel applies the link template to the creation. */
    @Test
    public void urlAttachedInCreatorAppliesTemplate() throws Exception {
        // Opens the creator's gallery and clicks its view with the given id, which opens the link
        // attachment panel.
        CreatorActivity creator = creatorGallery("attacher", 0x3113);
        com.welderex.webviews.UrlAttachmentFragment[] attach = new com.welderex.webviews.UrlAttachmentFragment[1];
        // The assignment inside the lambda keeps the found fragment; find also searches nested
        // child fragment managers.
        assertTrue(AppFlow.until(() -> (attach[0] = find(creator.getSupportFragmentManager(), com.welderex.webviews.UrlAttachmentFragment.class)) != null
                && attach[0].getView() != null));
        android.view.View panel = attach[0].getView();
        ((androidx.appcompat.widget.SearchView) panel.findViewById(com.live.hootout.R.id.url_searchview)).setQuery("https://news.example/city-marathon", false);
        // Saving the URL has to come first; the attach button is enabled only afterwards, hence
        // the wait.
        panel.findViewById(com.live.hootout.R.id.btn_save_url).performClick();
        assertTrue(AppFlow.until(() -> panel.findViewById(com.live.hootout.R.id.btn_attach_to_hoot).isEnabled()));
        panel.findViewById(com.live.hootout.R.id.btn_attach_to_hoot).performClick();
        // The creator's event data is set once the link template has been applied.
        assertTrue(AppFlow.until(() -> creator.getEventData() != null));
        assertEquals(5704393160655948L, creator.getEventData().getEventDataId());
        // The attached URL is kept as the story's temp path.
        assertEquals("https://news.example/city-marathon", com.welderex.template.StoryFields.getTempPath());
        // The page is laid on the app's blank portrait image, copied out of its assets.
        java.io.File blank = com.welderex.utils.WelderexHelper.getFile(context, "Assets", "portrait_blank.webp");
        // The copy out of the assets is awaited until the file has content.
        assertTrue(AppFlow.until(() -> blank.length() > 0));
    }

    /** F6 PDF: a PDF picked on the gallery's documents panel is uploaded and laid on the template's page. */
    @Test
    @org.robolectric.annotation.Config(shadows = {ShareInJobsTest.PdfEngine.class, ShareInJobsTest.PdfEngine.Page.class})
    public void pdfAttachedInCreatorAppliesTemplate() throws Exception {
        // A temp path left by an earlier story would be sent as the upload's id.
        com.welderex.template.StoryFields.reset();
        CreatorActivity creator = creatorGallery("pdfattacher", 0x3114);
        com.welderex.webviews.PdfAttachmentFragment[] attach = new com.welderex.webviews.PdfAttachmentFragment[1];
        assertTrue(AppFlow.until(() -> (attach[0] = find(creator.getSupportFragmentManager(), com.welderex.webviews.PdfAttachmentFragment.class)) != null
                && attach[0].getView() != null));
        android.view.View panel = attach[0].getView();
        // Starts the document picker for a result; the PDF file is written before the result is
        // delivered, so it exists when the app reads it.
        panel.findViewById(com.live.hootout.R.id.btn_attach_pdf).performClick();
        java.io.File pdf = new java.io.File(context.getCacheDir(), "Budget.pdf");
        java.nio.file.Files.write(pdf.toPath(), ShareInJobsTest.onePagePdf());
        Intent picker = shadowOf(creator).getNextStartedActivityForResult().intent;
        // Hands the file's Uri back as the picker's OK result.
        shadowOf(creator).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pdf)));
        ((EditText) panel.findViewById(com.live.hootout.R.id.et_title)).setText("Budget");
        ((EditText) panel.findViewById(com.live.hootout.R.id.et_hashtags)).setText("#budget");
        ((EditText) panel.findViewById(com.live.hootout.R.id.et_description)).setText("This year's budget");
        // Runs the work that the result and the text changes posted to the main looper before Post
        // is clicked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        panel.findViewById(com.live.hootout.R.id.btn_post).performClick();
        assertTrue(AppFlow.until(() -> creator.getEventData() != null));
        assertEquals(5704393160655960L, creator.getEventData().getEventDataId());
        // The story's image is the PDF's rendered first page, saved under the PDF's own name.
        String image = com.welderex.template.StoryFields.getImagePath();
        // The image path ends with the PDF's own name in the TEMP folder and must be non-empty.
        assertTrue(image, image.endsWith("/TEMP/Budget.pdf") && new java.io.File(image).length() > 0);
    }

    /** Two fingers turn an element on the page while a third rests on another control. */
    @Test
    public void elementTurnsUnderTwoFingersWhileAThirdRestsElsewhere() throws Exception {
        // The square covers x 100 to 140 and y 150 to 190, so all touch points below at x 110 to
        // 130 and y 160 to 180 fall on it.
        android.widget.ImageView image = imageOnPage("turner", SQUARE);
        android.view.View root = image.getRootView();
        // Fingers 0 on the "more" button, 1 and 2 side by side on the element; then 1 and 2 turn a quarter.
        touch(root, android.view.MotionEvent.ACTION_DOWN, 296, 272);
        // ACTION_POINTER_DOWN carries the new pointer's index shifted into the action's
        // pointer-index bits.
        touch(root, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 296, 272, 110, 170);
        touch(root, android.view.MotionEvent.ACTION_POINTER_DOWN | (2 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 296, 272, 110, 170, 130, 170);
        // Pointers 1 and 2 go from (110,170)-(130,170), a horizontal pair, to (120,160)-(120,180),
        // a vertical pair around the same centre (120,170). The line between them turns from
        // (20,0) to (0,20), a quarter turn, hence the expected 90 degrees.
        touch(root, android.view.MotionEvent.ACTION_MOVE, 296, 272, 120, 160, 120, 180);
        assertEquals(90f, image.getRotation(), 1f);
    }

    /** An element dropped on the page lands centred under the finger (no control starts a drag yet: the system's drag events go to the page). */
    @Test
    public void droppedElementLandsUnderTheFinger() throws Exception {
        android.widget.ImageView image = imageOnPage("dropper", SQUARE);
        android.view.View page = image.getRootView().findViewById(com.live.hootout.R.id.rlOverLay);
        // Dispatches drag started, location and drop at (200, 300), with the image as the local
        // state, to the overlay page.
        for (int action : new int[] {android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DROP}) {
            page.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setX(200).setY(300).setLocalState(image).build());
        }
        // Centring puts the top-left at the drop point minus half the size; with a 40 x 40 image
        // that is (180, 280).
        assertEquals(200 - image.getWidth() / 2, image.getX(), 0.5f);
        assertEquals(300 - image.getHeight() / 2, image.getY(), 0.5f);
    }

    /** A video export cancelled while its command is still being built leaves no element files behind. */
    @Test
    public void exportCancelledWhileBeingBuiltLeavesNoElementFiles() throws Exception {
        java.io.File out = new java.io.File(context.getCacheDir(), "cancelled.mp4");
        app.video.encode.Exporter exporter = new app.video.encode.Exporter("clip.mp4", out.getPath());
        // One-element arrays so the anonymous classes can record what happened.
        boolean[] built = {false}, failed = {false};
        exporter.setElements(new app.video.element.RenderElement() {
            @Override
            public String render(app.video.encode.Exporter.Graph graph, String video) throws java.io.IOException {
                // Cancels from another thread while the element is still being rendered, that is,
                // while the command is being built.
                Thread cancel = new Thread(exporter::cancel);
                cancel.start();
                try {
                    // Waits at most 500 ms, so rendering cannot hang if the cancel blocks; an
                    // interrupt is re-flagged rather than lost.
                    cancel.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Asks for a temp folder after the cancel, so the test can check it is not left
                // behind.
                graph.newTempDir();
                built[0] = true;
                return video;
            }
        });
        exporter.setListener(new app.video.encode.Exporter.Listener() {
            @Override public void onProgress(double progress) { }
            @Override public void onComplete() { }
            @Override public void onError(Exception e) { failed[0] = true; }
        });
        exporter.start();
        // The export must both have built the element and reported an error.
        assertTrue(AppFlow.until(() -> built[0] && failed[0]));
        // The elements folder is named after the output with a leading dot:
        // ".cancelled.mp4.elements" beside the output file.
        assertFalse(new java.io.File(out.getParentFile(), "." + out.getName() + ".elements").exists());
    }

    /** A video export whose temp folder cannot be made reports the error on the main thread, as documented. */
    @Test
    public void exportThatCannotBeBuiltReportsOnTheMainThread() throws Exception {
        java.io.File notAFolder = new java.io.File(context.getCacheDir(), "notafolder");
        // A plain file, so a folder cannot be made inside it for the output.
        notAFolder.createNewFile();
        app.video.encode.Exporter exporter = new app.video.encode.Exporter("clip.mp4", new java.io.File(notAFolder, "out.mp4").getPath());
        Thread[] heard = {null};
        exporter.setListener(new app.video.encode.Exporter.Listener() {
            @Override public void onProgress(double progress) { }
            @Override public void onComplete() { }
            @Override public void onError(Exception e) { heard[0] = Thread.currentThread(); }
        });
        exporter.start();
        assertTrue(AppFlow.until(() -> heard[0] != null));
        // The listener must have been called on the main looper's thread.
        assertEquals(android.os.Looper.getMainLooper().getThread(), heard[0]);
    }

    /** A red 40 x 40 square at (100, 150). */
    private static final String SQUARE = "{\"src\": \"#FF0000\", \"width\": 40, \"height\": 40, \"x_cord\": 100, \"y_cord\": 150}";

    /** The image element of a template of that one element, laid on the creator's page as text to content opens it. */
    private android.widget.ImageView imageOnPage(String name, String property) throws Exception {
        SignedInUser.login(context, name);
        com.welderex.model.EventsDataDTO template = new com.welderex.model.EventsDataDTO();
        // A template whose one widget has the given JSON object spliced in as its PROPERTY.
        template.setMultipleWidgets("[{\"WIDGET_TYPE\": 4, \"PROPERTY\": " + property + "}]");
        android.os.Bundle fields = new android.os.Bundle();
        // An empty field map, so the element is laid out with no text fields filled.
        fields.putSerializable("TEXT_TO_CONTENT_DATA_MAP", new java.util.HashMap<String, String>());
        CreatorActivity creator = openCreator(new Intent(context, CreatorActivity.class).putExtra("FROM_TEXT_TO_CONTENT_ACTIVITY", true)
                .putExtra("TEXT_TO_CONTENT_DATA_BUNDLE", fields)
                .putExtra("URL_DRIVEN_EVENTS_DATA_DTO", new com.google.gson.Gson().toJson(template)));
        android.view.ViewGroup page = creator.findViewById(com.live.hootout.R.id.rlOverLayCameraAddWidget);
        // Waits until the page holds exactly the one element, then returns it as an ImageView.
        assertTrue(AppFlow.until(() -> page.getChildCount() == 1));
        return (android.widget.ImageView) page.getChildAt(0);
    }

    /** One touch event on the screen, with pointers 0, 1, ... at the given x, y pairs. */
    private static void touch(android.view.View root, int action, float... xy) {
        // Each pointer takes one x and one y value, so n pairs give n pointers.
        int n = xy.length / 2;
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[n];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            // Ids follow array order, so pointer index and pointer id are the same.
            ids[i].id = i;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now; the pointers are sent as one touchscreen event to
        // the root view, which routes it as a real touch would be routed.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** The creator opened as the bottom bar's create option opens it, with its gallery panel's button clicked. */
    private CreatorActivity creatorGallery(String name, int button) throws Exception {
        SignedInUser.login(context, name);
        CreatorActivity creator = openCreator(new Intent(context, CreatorActivity.class).putExtra("IS_REPLYMODE", false)
                .putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
        // The gallery button may appear some time after the creator opens, so it is awaited before
        // the click.
        AppFlow.until(() -> creator.findViewById(com.live.hootout.R.id.edit_gallery_image) != null);
        creator.findViewById(com.live.hootout.R.id.edit_gallery_image).performClick();
        com.welderex.custom.GalleryFragment[] gallery = new com.welderex.custom.GalleryFragment[1];
        // Waits until the gallery fragment is found, even when nested, and its view holds the
        // requested button.
        assertTrue(AppFlow.until(() -> (gallery[0] = find(creator.getSupportFragmentManager(), com.welderex.custom.GalleryFragment.class)) != null
                && gallery[0].getView() != null && gallery[0].getView().findViewById(button) != null));
        gallery[0].getView().findViewById(button).performClick();
        return creator;
    }

    /**
     * Depth-first over the manager's fragments: each fragment is checked before its children, and
     * the first match is returned. It returns null when nothing matches, and callers poll until it
     * does not.
     */
    private static <T> T find(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // Only added fragments have their child managers searched.
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
