/*
 * Robolectric tests for the app's notifications: a push delivered to the messaging service, the
 * tabs and list of the notification screen, and muting from the profile settings. Users, posts,
 * likes and follows are set up through the backend over HTTP, using post for creation and backend
 * for query calls, before the screens are opened. push builds a data message and hands it straight
 * to the service, listen records local broadcasts by action, and page and row reach a tab's
 * fragment and a laid-out list row. Screens are opened only after start has restored the saved
 * login and run the launcher flow.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.live.MyGcmListenerService;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Application context used for shadows, local broadcasts and starting screens.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /** H1: a push about a reaction to the user's post posts a notification and tells the screens. */
    @Test
    public void pushOfAReactionPostsANotification() throws Exception {
        SignedInUser me = SignedInUser.login(context, "pushed");
        int postId = post(me, "My walk");
        // The listener is registered before the push, so the app's local broadcast about it is
        // caught.
        List<String> told = listen("newnotification");

        push("postrecd", postId, "fan reacted to your post");

        ShadowNotificationManager shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification must be posted for the one push.
        assertTrue(AppFlow.until(() -> shown.size() == 1));
        assertEquals(1, told.size());
    }

    /** H2: another user's like shows on the "You" tab with the unread dot; tapping it opens the post and marks it seen. */
    @Test
    public void youTabListsALikeAndTappingMarksItSeen() throws Exception {
        SignedInUser me = SignedInUser.login(context, "liked");
        int postId = post(me, "My lunch");
        // The nanosecond clock modulo one million adds up to six digits, for example "fan123456",
        // so the name check below matches this run's user.
        String fanName = "fan" + System.nanoTime() % 1000000;
        SignedInUser fan = SignedInUser.create(fanName);
        // The fan likes the post through the backend, as the fan's device would.
        backend("api/ixnorix/like?uId=" + fan.id + "&exId=" + postId);
        Activity screen = openNotifications();

        // The screen must open on position 1, the "You" tab.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.notification_view_pager)).getCurrentItem());
        RecyclerView list = page(screen, 1).findViewById(R.id.cardList);
        assertTrue(AppFlow.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        View row = row(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.notificationText)).getText().toString().contains(fanName));
        // A visible dot marks the like as unread.
        assertEquals(View.VISIBLE, row.findViewById(R.id.notificationDot).getVisibility());
        row.performClick();
        assertEquals(FeedReactionsActivity.class.getName(), AppFlow.nextStarted(screen).getComponent().getClassName());
        // The backend's pending flag must turn to "false" once the tapped like is marked seen.
        assertTrue(AppFlow.until(() -> "false".equals(pending(me))));
    }

    /** H2: the list under the tabs shows the user's notifications as well. */
    @Test
    public void listUnderTheTabsShowsALike() throws Exception {
        SignedInUser me = SignedInUser.login(context, "listed");
        int postId = post(me, "My tea");
        backend("api/ixnorix/like?uId=" + SignedInUser.create("taster").id + "&exId=" + postId);
        Activity screen = openNotifications();

        // This list sits in the settings container below the tabs, not in a pager page.
        RecyclerView list = screen.findViewById(R.id.rlNotificationSetting).findViewById(R.id.cardList);
        assertTrue(AppFlow.until(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
    }

    /** H2: a post by a followed user shows on the "Following" tab. */
    @Test
    public void followingTabListsAPostOfAFollowedUser() throws Exception {
        String authorName = "star" + System.nanoTime() % 1000000;
        SignedInUser author = SignedInUser.create(authorName);
        SignedInUser me = SignedInUser.login(context, "follower");
        // The signed-in user follows the author before the author posts, so the post counts for
        // the "Following" tab.
        backend("api/profileapi/followunfollowuser?uId=" + me.id + "&anotherUid=" + author.id);
        post(author, "New song");
        Activity screen = openNotifications();

        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.notification_tabs)).getTabAt(0).view.performClick();
        // Position 0 is the "Following" tab, selected by the tab click before this line.
        RecyclerView list = page(screen, 0).findViewById(R.id.cardList);
        assertTrue(AppFlow.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        assertTrue(((TextView) row(list, 0).findViewById(R.id.notificationText)).getText().toString().contains(authorName));
    }

    /** H3: after muting notifications in the profile settings, a push posts no notification. */
    @Test
    public void mutedNotificationsPostNothing() throws Exception {
        SignedInUser me = SignedInUser.login(context, "muter");
        int postId = post(me, "Quiet please");
        start();
        Activity profile = AppFlow.open(new Intent(context, ProfileActivity.class).putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
        // The extra options panel is opened first so the notification toggle can be clicked.
        profile.findViewById(R.id.open_additional_option).performClick();
        profile.findViewById(R.id.btn_turn_notifications_on_off).performClick();
        List<String> told = listen("newnotification");

        push("postrecd", postId, "fan reacted to your post");

        // The app still sends its local broadcast while muted; only the system notification is
        // held back.
        assertTrue(AppFlow.until(() -> told.size() == 1));
        ShadowNotificationManager shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waiting ends with false when no notification is posted, which is the expected outcome.
        assertFalse(AppFlow.until(() -> shown.size() > 0));
    }

    /** The notification screen as the bottom bar opens it, after the app's start. */
    private Activity openNotifications() throws Exception {
        start();
        // Opened as the bottom bar does, bringing an existing screen to the front and naming the
        // home feed as the screen it came from.
        return AppFlow.open(new Intent(context, NotificationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
    }

    /** The app's process start (Application restores the saved login, as for every process) and its launcher. */
    private void start() {
        // The saved login is restored before the launcher flow runs.
        WelderexHelper.ensureLoggedIn(context);
        AppFlow.start();
    }

    /** A data message as the messaging library hands it to the app's service, while no home screen is in front. */
    private static void push(String act, int postId, String message) {
        // The app is set online before the message arrives.
        Application.setOffline(false);
        // exId and parentId both carry the post id, and act selects the kind of event.
        RemoteMessage remote = new RemoteMessage.Builder("backend@fcm.googleapis.com")
                .addData("act", act).addData("exId", String.valueOf(postId)).addData("parentId", String.valueOf(postId))
                .addData("message", message).build();
        // The service is created and given the message directly, without the messaging library.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(remote);
    }

    private List<String> listen(String action) {
        List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each broadcast with the filtered action adds its action to the list the caller
                // holds.
                told.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return told;
    }

    private static View page(Activity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.notification_view_pager);
        // The fragment at the given position is read from the state pager adapter and its root
        // view returned.
        Fragment f = ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        return f.getView();
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out the list at 1080 by 1920 makes it bind rows, since
        // findViewHolderForAdapterPosition only finds laid-out rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String pending(SignedInUser me) {
        try {
            // Checked exceptions are wrapped in AssertionError so this can be called inside a wait
            // condition.
            return backend("api/profileapi/notification/pending?uId=" + me.id).get("msg").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A post by the given user, made with the backend's posting call; returns its id. */
    private static int post(SignedInUser author, String title) throws Exception {
        // The body has the form {"uId": id, "data": {"title": title, "cType": "i"}}, and the
        // reply's exmpId is the new post's id.
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("cType", "i");
        JsonObject body = new JsonObject();
        body.addProperty("uId", author.id);
        body.add("data", data);
        return new Gson().fromJson(call("postrender", body.toString()), JsonObject.class).get("exmpId").getAsInt();
    }

    /** Calls the backend stand-in as a user's device would (e.g. another user's action). */
    private static JsonObject backend(String callWithQuery) throws Exception {
        // The client parameter is joined with "&", so each call must already carry a query string.
        return new Gson().fromJson(call(callWithQuery + "&client=Android", null), JsonObject.class);
    }

    private static String call(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/" + path).openConnection();
        // A JSON body turns the call into a POST; without one it stays a GET.
        if (json != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The full reply is read and decoded as UTF-8; an error status throws here.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(reply);
        }
        return reply.toString("UTF-8");
    }
}
