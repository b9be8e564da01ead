/*
 * Exercises creation flows end to end against the backend: question templates and their events, a
 * creation saved as a template, the poster's linked-account cross-posting switch, and a recorded
 * video's render job. Each test signs in and runs app start first, opens a screen with
 * AppFlow.open, acts on its views, and waits with AppFlow.until for toasts, adapter counts or a
 * finished future. Results are then checked on the backend, through the app's EventApi or a plain
 * HTTP read, and on the device, through shared preferences, the local account store and rendered
 * files. Names and tokens built from System.nanoTime keep each run's events and accounts distinct.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import com.live.hootout.R;
import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SocialInfo;
import com.welderex.social.SocialAccountStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * F8 question templates, F9 a creation saved as a template, F11 the text poster's cross-posting
 * switch, F12 a recorded video's preview and render.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateJobsTest {
    /**
     * Application context, set before every test; used to build intents, reach the cache and files
     * folders and read string resources.
     */
    private Application app;

    /**
     * Signs in as the "creator" user and runs app start, so each test begins logged in; the intent
     * the start returns is not used.
     */
    @Before
    public void signIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        SignedInUser.login(app, "creator");
        AppFlow.start();
    }

    /**
     * Only direct children are searched, so the field must sit right inside the holder; returns
     * null when no child is an EditText.
     */
    private static EditText firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
        }
        return null;
    }

    /** The templates the backend holds under the key, as the app reads them. */
    private static EventsDTO templates(String key) {
        // The reply is kept in an atomic reference because the callback may run off the test
        // thread; onError leaves it empty, so a failed call makes until give up after its timeout
        // and this returns null.
        AtomicReference<EventsDTO> out = new AtomicReference<>();
        // Loading and error hooks do nothing; only onDataLoaded matters, and it casts the data to
        // EventsDTO.
        new EventApi("CreateJobsTest") {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onDataLoaded(Object data) {
                out.set((EventsDTO) data);
            }
        }.getEventDataByKey(key);
        AppFlow.until(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void questionTemplateIsCreatedUnderANewEvent() throws Exception {
        // Waiting for the spinner's adapter means the screen's event list has loaded before a new
        // event is made.
        QuestionTemplateCreationActivity screen = AppFlow.open(new Intent(app, QuestionTemplateCreationActivity.class));
        Spinner events = screen.findViewById(R.id.event_spinner);
        assertTrue(AppFlow.until(() -> events.getAdapter() != null));

        // The nanoTime suffix makes the event name unique, so the lookup by "#" plus the name
        // later finds only this run's templates.
        String name = "quiz" + System.nanoTime();
        screen.findViewById(R.id.btn_create_template).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup holder = dialog.findViewById(R.id.ll_mainview_holder);
        firstEditText(holder).setText(name);
        // A 400 by 600 PNG in the cache folder is what the picker is made to return as the cover
        // image.
        File picked = new File(app.getCacheDir(), "cover" + System.nanoTime() + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The holder's last child is clicked as the image control; it starts a picker for result,
        // which the test answers with the PNG's file URI.
        holder.getChildAt(holder.getChildCount() - 1).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        // Confirming creates the event; the spinner then holds exactly one entry, the name with a
        // leading "#".
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(AppFlow.until(() -> events.getCount() == 1));
        assertEquals("#" + name, events.getSelectedItem());

        ((EditText) screen.findViewById(R.id.et_question)).setText("What did you learn today?");
        ((EditText) screen.findViewById(R.id.et_interval)).setText("20");
        ((EditText) screen.findViewById(R.id.et_hashtags)).setText("#learning");
        // The question is added to the list first, then the whole set is posted; success shows
        // only as the toast text.
        screen.findViewById(R.id.btn_add_question).performClick();
        screen.findViewById(R.id.btn_create_questions).performClick();
        String posted = app.getString(R.string.your_question_was_successfully_posted);
        assertTrue(AppFlow.until(() -> posted.equals(ShadowToast.getTextOfLatestToast())));

        // A template of type 1 supplies the thumbnail path and any template with templateJSON in
        // its extra info supplies the questions; a later match overwrites an earlier one.
        String questions = null, thumbnail = null;
        for (EventsDataDTO template : templates("#" + name).getEventsList()) {
            thumbnail = template.getTemplateType() == 1 ? template.getPath() : thumbnail;
            if (template.getExtraInfo() != null && template.getExtraInfo().has("templateJSON")) {
                questions = template.getExtraInfo().get("templateJSON").toString();
            }
        }
        assertTrue("the event's thumbnail: " + thumbnail, !thumbnail.isEmpty());
        assertNotNull(questions);
        // The interval typed as the text "20" must reach the backend as the number video_length 20
        // inside the template JSON.
        assertTrue(questions, questions.contains("What did you learn today?") && questions.contains("\"video_length\":20"));
    }

    @Test
    public void eventNameWithAHashIsRefusedAndNoEventIsMade() throws Exception {
        QuestionTemplateCreationActivity screen = AppFlow.open(new Intent(app, QuestionTemplateCreationActivity.class));
        Spinner events = screen.findViewById(R.id.event_spinner);
        assertTrue(AppFlow.until(() -> events.getAdapter() != null));
        screen.findViewById(R.id.btn_create_template).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        firstEditText(dialog.findViewById(R.id.ll_mainview_holder)).setText("#quiz");
        // The toast is read right after the click without waiting, so the "#" check runs at once;
        // the dialog stays open and no event reaches the spinner.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("# not allowed in event name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, events.getCount());
    }

    @Test
    public void questionLongerThanNinetySecondsIsRefused() throws Exception {
        QuestionTemplateCreationActivity screen = AppFlow.open(new Intent(app, QuestionTemplateCreationActivity.class));
        ((EditText) screen.findViewById(R.id.et_question)).setText("Too long?");
        ((EditText) screen.findViewById(R.id.et_interval)).setText("91");
        // An interval of 91 is refused at once: the toast starts with the max-interval string, the
        // list stays empty and the add button stays enabled.
        screen.findViewById(R.id.btn_add_question).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.max_allowed_interval)));
        androidx.recyclerview.widget.RecyclerView questions = screen.findViewById(R.id.questions_recyclerview);
        assertEquals(0, questions.getAdapter().getItemCount());
        assertTrue(screen.findViewById(R.id.btn_add_question).isEnabled());
    }

    @Test
    public void previewedVideoIsRenderedByTheJobAndGoesToThePoster() throws Exception {
        // The folder name is unique per run, so mkdirs returning true shows a new, empty folder.
        File folder = new File(app.getExternalFilesDir("TEMP"), "rec" + System.nanoTime());
        assertTrue(folder.mkdirs());
        File recorded = new File(folder, "video.mp4");
        // Encodes a 2-second, 320 by 240, 15 fps test pattern with ffmpeg at that path, so the
        // render job works on a real file.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=2",
                "-pix_fmt", "yuv420p", recorded.getAbsolutePath()).redirectErrorStream(true).start();
        // Draining the merged output keeps ffmpeg from blocking on a full pipe before waitFor;
        // exit code 0 means the file was written.
        ffmpeg.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, ffmpeg.waitFor());
        // The platform's decoder stands in for Robolectric's: the recording's size.
        ShadowMediaMetadataRetriever.addMetadata(recorded.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(recorded.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // A frame at 1000 ms gives the preview a bitmap of the recording's size to show.
        ShadowMediaMetadataRetriever.addFrame(recorded.getAbsolutePath(), 1000, android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888));

        PreviewVideoActivity preview = AppFlow.open(new Intent(app, PreviewVideoActivity.class)
                .putExtra("SOURCEFILEPATH", recorded.getAbsolutePath()).putExtra("INPUTMODE", 1).putExtra("ISPUBLIC", true));
        preview.findViewById(R.id.next_button).performClick();

        Intent poster = AppFlow.nextStarted(preview);
        assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
        // The bundle's UNIQUEID also names the preferences file the job marks, and videoFinalPath
        // is where the render must land.
        Bundle info = poster.getBundleExtra("infoData");
        String unique = info.getString("UNIQUEID");
        File rendered = new File(info.getString("videoFinalPath"));

        // The system runs the job the screen scheduled, on a worker thread.
        Future<?> run = AppFlow.runJob("VideoProcessJob");
        // until idles the main looper while it polls the future, so anything the job posts to the
        // main thread can run.
        assertTrue(AppFlow.until(run::isDone));
        // Success is read from the ISCOMPLETE flag under the unique id, together with a non-empty
        // output file.
        assertTrue(app.getSharedPreferences(unique, Context.MODE_PRIVATE).getBoolean("ISCOMPLETE", false));
        assertTrue(rendered.length() > 0);
    }

    @Test
    public void posterListsTheLinkedAccountAndTurnsItsCrossPostingOn() throws Exception {
        // The account linked as AddNewLogin links it: the backend first, then the device.
        String token = "tok" + System.nanoTime();
        // The setup call ties the fresh token to this user on the backend and returns the user's
        // record.
        JsonObject user = get("https://api.example/webmaths/twitterServe?client=Android&clientaction=setup&access_token="
                + token + "&uId=" + com.welderex.utils.AppUtils.userPrefix);
        // The first socialInfo entry is taken as the linked account and given the display name the
        // poster row must show.
        SocialInfo twitter = new Gson().fromJson(user.getAsJsonObject("sih").getAsJsonArray("socialInfo").get(0), SocialInfo.class);
        twitter.setFirstName("My twitter");
        // Stored on the device under the "twitter" key, where the poster reads its account list.
        SocialAccountStore.saveSocialInfo("twitter", twitter, app);

        Bundle info = new Bundle();
        info.putString("message", "Big news today");
        info.putSerializable("user", new com.welderex.feed2.ThumbnailItem());
        // The poster gets only a message and an empty ThumbnailItem as its user; the message must
        // appear unchanged in the text field.
        PosterActivity poster = AppFlow.open(new Intent(app, PosterActivity.class).putExtra("infoData", info));
        assertTrue(AppFlow.until(() -> poster.findViewById(R.id.socialfragmentMain) != null));
        assertEquals("Big news today", ((EditText) poster.findViewById(R.id.tvMessage)).getText().toString());
        androidx.recyclerview.widget.RecyclerView accounts = poster.findViewById(R.id.socialfragmentMain);
        // Exactly one row is expected: the account stored above.
        assertTrue(AppFlow.until(() -> accounts.getChildCount() == 1));
        View row = accounts.getChildAt(0);
        assertEquals("My twitter", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());

        // Tapping the row turns cross-posting on; the test polls the backend's user info until
        // isToPost is true, then checks the device copy agrees.
        row.performClick();
        String me = com.welderex.utils.AppUtils.userPrefix;
        assertTrue(AppFlow.until(() -> get("https://app.example/api/profileapi/getuserinfo?client=Android&uId=" + me)
                .getAsJsonObject("sih").getAsJsonArray("socialInfo").get(0).getAsJsonObject().get("isToPost").getAsBoolean()));
        assertTrue(SocialAccountStore.getSocialInfoHolder("twitter", app).getSocialInfo().get(0).isToPost());
    }

    @Test
    public void creationInTheCreatorIsSavedAsATemplate() throws Exception {
        // Granting these up front lets the creator's camera and storage checks pass without a
        // prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // As the add-template button of SearchEventsFragment starts the creator.
        CreatorActivity creator = AppFlow.open(new Intent(app, CreatorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("IS_FROM_ADD_TEMPLATE_SCREEN", true));
        // The sizes the camera reports when it opens (CameraEventHandler.onOutputSizeSelected).
        com.welderex.ui.CreatorMediaFragment.cameraWidth = com.welderex.ui.CreatorMediaFragment.previewWidth = 720;
        // Static sizes the creator reads, set to 720 by 1280 for both camera and preview.
        com.welderex.ui.CreatorMediaFragment.cameraHeight = com.welderex.ui.CreatorMediaFragment.previewHeight = 1280;
        // This wait is not asserted; the text button is pressed once the camera fragment is
        // resumed or after the 15 s timeout.
        AppFlow.until(() -> CreatorActivity.cameraController.getCameraFragment() != null
                && CreatorActivity.cameraController.getCameraFragment().isResumed());
        creator.findViewById(R.id.button_open_text).performClick();
        AppFlow.until(() -> CreatorActivity.cameraController.getTextFragment() != null
                && CreatorActivity.cameraController.getTextFragment().getView() != null);
        // A nanoTime-unique hashtag, typed as the text and then used as the key to look up the
        // saved template.
        String event = "#saved" + System.nanoTime();
        ((EditText) CreatorActivity.cameraController.getTextFragment().getTextEditor().getInputView()).setText(event);
        // Done in add-template mode saves the creation: a toast confirms it and the creator
        // finishes.
        CreatorActivity.cameraController.getDoneButton().performClick();

        assertTrue(AppFlow.until(() -> "Template added successfully.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(creator.isFinishing());
        // The first template under the hashtag must be of type 3 and point to an uploaded file
        // under the events path.
        EventsDataDTO saved = templates(event).getEventsList().get(0);
        assertEquals(3, saved.getTemplateType());
        assertTrue(saved.getPath(), saved.getPath().startsWith("https://cdn.app.example/events/"));
    }

    /** A backend reply, read as the app's clients read it. */
    private static JsonObject get(String url) {
        // A plain GET whose whole body is read as UTF-8 and parsed as a JSON object; an I/O
        // failure is rethrown unchecked so the helper can run inside polling lambdas.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
