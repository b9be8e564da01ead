/*
 * Tests the batch-posting flow under Robolectric against the backend. Helpers seed posts over
 * HTTP, sign users in, grant permissions and reset the static scheduling flag. Each test then
 * drives the uploader screen, the batch screen or the boot-time alarm, and checks the extras on
 * each Intent that gets started. AppFlow.open launches an activity, AppFlow.nextStarted captures
 * the Intent it starts next, and AppFlow.until polls for results that arrive asynchronously. Tests
 * that check the alarm call resetSchedule before the boot broadcast, so the schedule is fetched
 * again.
 */
package com.welderex.batch_uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.profile.state.ProfileState;

import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.AppFlow;
import com.welderex.CreatorActivity;
import com.welderex.SignedInUser;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SocialInfo;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatchJobsTest {
    /**
     * Compared with the long BATCH_UPLOAD_EVENT_ID extra in the alarm test; it is a long because
     * that extra is read with getLongExtra.
     */
    private static final long URL_TEMPLATE_ID = 5704393160655997L; // the "#Url" template of the backend

    /** I1: topic, account and event chosen on the batch screen; a picked article goes to the creator. */
    @Test
    public void curatedArticleOfTheChosenTopicGoesToTheCreator() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SignedInUser me = SignedInUser.login(app, "curator");
        WelderexHelper.ensureLoggedIn(app);
        // The suffix is nanoTime modulo 1000000, so it lies between 0 and 999999, for example
        // "#curated123456". This keeps the topic distinct from posts left by earlier runs, so the
        // article list below can expect exactly one child.
        String topic = "#curated" + System.nanoTime() % 1000000;
        postAs(me.id, "Rates rise again " + topic);
        grantMediaPermissions(app);

        BatchContentUploaderActivity uploader = AppFlow.open(new Intent(app, BatchContentUploaderActivity.class));
        AppCompatSpinner topics = uploader.findViewById(R.id.topic_spinner);
        AppCompatSpinner accounts = uploader.findViewById(R.id.account_spinner);
        AppCompatSpinner events = uploader.findViewById(R.id.sub_event_spinner);
        // The spinner adapters fill asynchronously, so the test waits until all three exist before
        // reading them.
        assertTrue(AppFlow.until(() -> topics.getAdapter() != null && accounts.getAdapter() != null
                && events.getAdapter() != null));
        // indexOf throws an AssertionError when the backend does not offer the new topic, so a
        // post that has not been indexed fails here rather than at a later assertion.
        topics.setSelection(indexOf(topics.getAdapter(), topic));
        // The test waits for the selection to take effect before pressing start, so the start
        // button reads the chosen topic rather than the spinner's first entry.
        AppFlow.until(() -> topic.equals(topics.getSelectedItem()));
        uploader.findViewById(R.id.btn_start_upload).performClick();

        Intent batch = AppFlow.nextStarted(uploader);
        assertEquals(topic, batch.getStringExtra("BATCH_UPLOAD_TOPIC"));
        // The account id travels as an int extra, while SignedInUser holds it as a String, so it
        // is parsed for the comparison.
        assertEquals(Integer.parseInt(me.id), batch.getIntExtra("BATCH_UPLOAD_ACCOUNT_ID", 0));
        EventsDataDTO event = (EventsDataDTO) batch.getSerializableExtra("BATCH_UPLOAD_EVENTS_DATA_DTO");
        // The event spinner shows the event's tags, so its selected item must equal the tags of
        // the DTO passed on. This ties the extra to the event the user chose.
        assertEquals(events.getSelectedItem(), event.getEventTags());
        long eventId = event.getEventDataId();
        assertEquals(eventId, batch.getLongExtra("BATCH_UPLOAD_EVENT_ID", 0));

        BatchActivity batchScreen = AppFlow.open(batch);
        RecyclerView articles = batchScreen.findViewById(R.id.posts_recyclerview);
        // Exactly one child is expected because the topic suffix makes this run's post the only
        // match.
        assertTrue(AppFlow.until(() -> articles.getChildCount() == 1));
        // Tapping the row picks the article; without it, the post button is refused, as the last
        // test shows.
        articles.getChildAt(0).performClick();
        batchScreen.findViewById(R.id.btn_post).performClick();

        Intent creator = AppFlow.nextStarted(batchScreen);
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertTrue(creator.getBooleanExtra("AUTO_POST_SHARE", false));
        assertEquals(topic, creator.getStringExtra("AUTO_POST_FEEDLY_TOPIC"));
        // The picked article's title comes back through the ProfileState's getEmail, which is the
        // field the creator receives it in.
        assertEquals("Rates rise again " + topic,
                ((ProfileState) creator.getSerializableExtra("AUTO_POST_FEEDLY_DTO")).getEmail());
        assertEquals(eventId, creator.getLongExtra("AUTO_POST_SHARE_EVENT_ID", 0));
    }

    /** I2: the schedule is only fetched for a team account; anyone else gets no batch alarm. */
    @Test
    public void nonTeamUserGetsNoBatchAlarm() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The alarm setter runs only once per process, so without this reset an earlier test's
        // boot broadcast would leave this one with no fetch.
        resetSchedule();
        SignedInUser.login(app, "outsider");
        WelderexHelper.ensureLoggedIn(app);

        // The boot broadcast is what starts the alarm setter; idling the main looper runs the
        // receivers that are queued.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();

        // Null means that no scheduled alarm targets AutoBatchPostingIntentService; other alarms
        // may still exist.
        assertNull(batchAlarm(shadowOf(app.getSystemService(AlarmManager.class))));
    }

    /** I2: for the team account the schedule sets an alarm; when it fires, the batch screen opens for it. */
    @Test
    public void teamAlarmOpensTheScheduledBatch() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        resetSchedule();
        // Account 182 is the team account whose schedule produces the alarm checked below.
        signInAs(app, "182", "Team 182");
        WelderexHelper.ensureLoggedIn(app);
        // A separate, freshly created user posts under #startups, so the scheduled batch has an
        // article to pick.
        postAs(SignedInUser.create("startup news").id, "A new fund opens #startups");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The schedule is fetched asynchronously after boot, so the test polls until an alarm for
        // the service appears.
        assertTrue(AppFlow.until(() -> batchAlarm(alarms) != null));
        ScheduledAlarm alarm = batchAlarm(alarms);
        // The trigger time is read in the default time zone, so the check is that the alarm fires
        // at 09:00 local time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // Firing the alarm only records the service start; Robolectric does not run it, so the
        // next two lines build the IntentService and call handleIntent directly.
        alarms.fireAlarm(alarm);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AutoBatchPostingIntentService.class, service).create().handleIntent();

        // handleIntent may start the batch screen asynchronously, so the test waits until an
        // activity start is recorded before taking it.
        assertTrue(AppFlow.until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent batch = shadowOf(app).getNextStartedActivity();
        assertEquals(BatchActivity.class.getName(), batch.getComponent().getClassName());
        assertEquals("#startups", batch.getStringExtra("BATCH_UPLOAD_TOPIC"));
        assertEquals(182, batch.getIntExtra("BATCH_UPLOAD_ACCOUNT_ID", 0));
        assertEquals(URL_TEMPLATE_ID, batch.getLongExtra("BATCH_UPLOAD_EVENT_ID", 0));
        assertEquals("#news", batch.getStringExtra("BATCH_UPLOAD_REPLACEMENT_HASHTAGS"));
        assertTrue(batch.getBooleanExtra("ALARM_BASED_AUTO_BATCH_POSTING", false));

        // Opened with the alarm flag, the batch screen starts the creator without any taps, which
        // is why nextStarted follows open directly.
        BatchActivity run = AppFlow.open(batch);
        Intent creator = AppFlow.nextStarted(run);
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertEquals("#startups", creator.getStringExtra("AUTO_POST_FEEDLY_TOPIC"));
        assertEquals("#news", creator.getStringExtra("AUTO_POST_SHARE_REPLACEMENT_HASHTAGS"));
    }

    /** I1: a special account's batch screen lists the server's manual batches; one tap starts it in a new task. */
    @Test
    public void listedManualBatchStartsInANewTask() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Signed in as 235, the user sees a manual batch whose extras carry account 182, so the
        // listed batch targets another account.
        signInAs(app, "235", "Team 235");
        WelderexHelper.ensureLoggedIn(app);
        grantMediaPermissions(app);

        BatchContentUploaderActivity uploader = AppFlow.open(new Intent(app, BatchContentUploaderActivity.class));
        ViewGroup manual = uploader.findViewById(R.id.manual_batch_post_holder);
        // The manual batch section is visible as soon as the screen opens; its buttons arrive
        // later from the server.
        assertEquals(View.VISIBLE, uploader.findViewById(R.id.scroller_manual_batch_post).getVisibility());
        // Each manual batch button is tagged with its topic, which is how the test finds the
        // #startups entry.
        assertTrue(AppFlow.until(() -> manual.findViewWithTag("#startups") != null));
        manual.findViewWithTag("#startups").performClick();

        Intent batch = AppFlow.nextStarted(uploader);
        assertEquals(BatchActivity.class.getName(), batch.getComponent().getClassName());
        // This checks for exact equality, so the Intent must carry exactly these two flags and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, batch.getFlags());
        assertEquals(182, batch.getIntExtra("BATCH_UPLOAD_ACCOUNT_ID", 0));
        assertEquals("en", batch.getStringExtra("BATCH_UPLOAD_SELECTED_LANGUAGE"));
        assertTrue(batch.getBooleanExtra("ALARM_BASED_AUTO_BATCH_POSTING", false));
        // After handing off to the new task, the uploader finishes itself.
        assertTrue(uploader.isFinishing());
    }

    /** I1 rule: posting with no article picked is refused with a hint. */
    @Test
    public void postingWithNoArticlePickedIsRefused() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SignedInUser me = SignedInUser.login(app, "hesitant");
        WelderexHelper.ensureLoggedIn(app);
        String topic = "#unpicked" + System.nanoTime() % 1000000;
        postAs(me.id, "Nobody picks this " + topic);

        // The batch screen is opened directly with only a topic and an account, with no event
        // extras, because this check needs no event.
        BatchActivity batchScreen = AppFlow.open(new Intent(app, BatchActivity.class)
                .putExtra("BATCH_UPLOAD_TOPIC", topic).putExtra("BATCH_UPLOAD_ACCOUNT_ID", Integer.parseInt(me.id)));
        RecyclerView articles = batchScreen.findViewById(R.id.posts_recyclerview);
        assertTrue(AppFlow.until(() -> articles.getChildCount() == 1));
        batchScreen.findViewById(R.id.btn_post).performClick();

        assertEquals(app.getString(R.string.select_atleast_one_feed), ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and starts nothing, so no started activity is recorded.
        assertNull(shadowOf(batchScreen).getNextStartedActivity());
    }

    /**
     * Scans every scheduled alarm and returns the first one whose PendingIntent's saved Intent
     * names AutoBatchPostingIntentService explicitly. Implicit intents have a null component and
     * are skipped, and the method returns null when nothing matches.
     */
    private static ScheduledAlarm batchAlarm(ShadowAlarmManager alarms) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null
                    && AutoBatchPostingIntentService.class.getName().equals(target.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The setter fetches the schedule once per process; a test starts as a fresh process would. */
    private static void resetSchedule() throws Exception {
        Field scheduled = AutoBatchPostingAlarmSetter.class.getDeclaredField("alarmsScheduled");
        scheduled.setAccessible(true);
        // The field is static, so null is passed as the target object; a later boot broadcast then
        // fetches the schedule again.
        scheduled.setBoolean(null, false);
    }

    /** An existing account stored as the logged-in one, as LoginNew stores it. */
    private static void signInAs(Context context, String id, String name) {
        SocialInfo info = new SocialInfo();
        info.setuId(id);
        info.setDisplayName(name);
        info.setSocialAccName(name + "HOOTMAINACC");
        // The account is stored under the "loginmain" key with the "HOOTMAINACC" suffix on its
        // name, which is how the stored login is recognised.
        SocialAccountStore.replaceSocialInfo("loginmain", info, context);
        // The static userPrefix is cleared so that no value from an earlier sign-in stays in
        // place.
        AppUtils.userPrefix = null;
    }

    /** The camera, microphone and storage permissions the batch screen asks for, granted earlier. */
    private static void grantMediaPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A linear search that compares each adapter item with the String using equals; it throws an
     * AssertionError with the item's text when none matches.
     */
    private static int indexOf(SpinnerAdapter adapter, String item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** A public post of that user, sent to the backend as the app's upload sends it. */
    private static void postAs(String userId, String title) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("cType", "i");
        // The body is form-encoded, with the JSON data URL-encoded inside it. UNIQUEID uses
        // nanoTime, so two posts made in the same run never share a key.
        String form = "uId=" + userId + "&UNIQUEID=batch" + System.nanoTime() + "&data="
                + URLEncoder.encode(data.toString(), "UTF-8") + "&client=Android";
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/postrender").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply makes the request complete. getInputStream throws an IOException for
        // an HTTP error status, so a rejected post fails the test here.
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }
}
