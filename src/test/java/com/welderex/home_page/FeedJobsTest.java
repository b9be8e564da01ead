/*
 * Tests the home feed and discover pages under Robolectric against the backend. Each test creates
 * a post over HTTP, then logs in a viewer who follows a hashtag through the app's own
 * IxnoRixClient. It launches the app with AppFlow.start until MyPostActivity shows, and polls the
 * feed adapters for the post's id. The client helpers store each callback's result in an
 * AtomicReference that AppFlow.until polls, and onError stores the String "error" there. Hashtags
 * get a nanoTime suffix modulo 100000, so each run follows a tag that earlier runs did not.
 */
package com.welderex.home_page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.AppFlow;
import com.welderex.SignedInUser;
import com.welderex.api.IxnoRixClient;
import com.welderex.discover.HomeFeedsFragment;
import com.welderex.discover.HomepageDiscoverFragment;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.WelderexHelper;

import app.api.response.ApiResponse;

import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Test
    public void homeFeedShowsPostOfFollowedHashtag() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        String tag = "#feed" + System.nanoTime() % 100000;
        int postId = post(SignedInUser.create("feedauthor"), tag);
        MyPostActivity home = openHome(context, "feedreader", tag);
        RecyclerView feeds = home.findViewById(R.id.homepageUserFeedsRecyclerView);
        // The feed loads asynchronously, so the test polls until the adapter exists and holds the
        // new post's id.
        assertTrue(AppFlow.until(() -> feeds.getAdapter() != null && contains(feeds, postId)));
    }

    @Test
    public void discoverShowsPostsOfHashtagAndFollowsIt() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        int postId = post(SignedInUser.create("traveller"), "#travel");
        MyPostActivity home = openHome(context, "explorer", "#own" + System.nanoTime() % 100000);

        RecyclerView tabs = home.findViewById(R.id.hashtag_texts_recyclerview);
        RecyclerView feeds = home.findViewById(R.id.homepageDiscoverFeedsRecyclerView);
        // The tab position is the index of the travel string in AppUtils.hashtagStringIds, which
        // relies on the tab adapter listing hashtags in that order.
        int travel = AppUtils.hashtagStringIds.indexOf(R.string.hashtag_travel);
        // findViewHolderForAdapterPosition is null until the row is laid out, so the test waits
        // before clicking.
        assertTrue(AppFlow.until(() -> tabs.findViewHolderForAdapterPosition(travel) != null));
        tabs.findViewHolderForAdapterPosition(travel).itemView.performClick();
        assertTrue(AppFlow.until(() -> containsDiscover(feeds, postId)));

        TextView follow = home.findViewById(R.id.btn_follow_hashtag);
        // The test waits for the label to read "follow" before clicking, so the later switch to
        // "following" shows the effect of the click rather than a stale state.
        assertTrue(AppFlow.until(() -> context.getString(R.string.follow).contentEquals(follow.getText())));
        follow.performClick();
        assertTrue(AppFlow.until(() -> context.getString(R.string.following).contentEquals(follow.getText())));
        // followedHashtags asks the backend, so this confirms the follow was stored on the server
        // and not only shown on the button.
        assertTrue(followedHashtags().contains("#travel"));
    }

    // ---- rules and error paths

    @Test
    public void emptyHomeFeedFollowsChosenHashtagAndShowsItsPosts() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        int postId = post(SignedInUser.create("sporty"), "#sports");
        MyPostActivity home = openHome(context, "newcomer", "#empty" + System.nanoTime() % 100000);
        // The home page's views live in the HomeFeedsFragment, so lookups go through its view
        // rather than the activity.
        View homePage = homeFeeds(home).getView();
        // The viewer follows only a fresh tag with no posts, so the empty-feed UI is expected to
        // appear.
        assertTrue(AppFlow.until(() -> homePage.findViewById(R.id.noFeedUI).getVisibility() == View.VISIBLE));

        RecyclerView chips = homePage.findViewById(R.id.tag_selector_recyclerview);
        int sports = AppUtils.hashtagStringIds.indexOf(R.string.hashtag_sports);
        assertTrue(AppFlow.until(() -> chips.findViewHolderForAdapterPosition(sports) != null));
        chips.findViewHolderForAdapterPosition(sports).itemView.performClick();
        // The chip picks the hashtag and this button follows it, after which the feed list loads
        // that hashtag's posts.
        homePage.findViewById(R.id.btn_follow_feeds).performClick();
        RecyclerView feeds = homePage.findViewById(R.id.homepageUserFeedsRecyclerView);
        assertTrue(AppFlow.until(() -> feeds.getAdapter() != null && contains(feeds, postId)));
        assertTrue(followedHashtags().contains("#sports"));
    }

    /** Scrolling to the end while the connection fails only says the next page could not be loaded; the shown posts stay. */
    @Test
    public void failedNextPageKeepsShownPosts() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        String tag = "#page" + System.nanoTime() % 100000;
        int postId = post(SignedInUser.create("pageauthor"), tag);
        MyPostActivity home = openHome(context, "pagereader", tag);
        RecyclerView feeds = home.findViewById(R.id.homepageUserFeedsRecyclerView);
        assertTrue(AppFlow.until(() -> feeds.getAdapter() != null && contains(feeds, postId)));

        connectionFails();
        // Measuring and laying out the list at 1080 by 100 gives it a real viewport. Scrolling
        // 10000 pixels then reaches the end and asks for the next page, which fails because the
        // connection has been cut.
        feeds.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        feeds.layout(0, 0, 1080, 100);
        feeds.scrollBy(0, 10000);
        String failed = context.getString(R.string.sorry_could_not_retreive_data);
        assertTrue(AppFlow.until(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // The post loaded before the failure is still in the adapter after the error toast.
        assertTrue(contains(feeds, postId));
    }

    /** From now on the app's calls cannot reach the backend, as when the network drops (its client goes through a closed port). */
    private static void connectionFails() throws Exception {
        // This changes the shared client that the app uses, so every later call in the process
        // goes through the closed proxy.
        OkHttpClient client = Application.getHttpClient();
        Field proxy = OkHttpClient.class.getDeclaredField("proxy");
        proxy.setAccessible(true);
        // The proxy field is private, so reflection sets it, giving an HTTP proxy on the loopback
        // address.
        proxy.set(client, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        // Evicting the pool closes connections that are already open, so no request slips through
        // on a connection made before the proxy changed.
        client.connectionPool().evictAll();
    }

    /** The followed-hashtags reply, a holder declared Serializable, can be serialized with the hashtags it lists. */
    @Test
    public void followedHashtagsReplyIsSerializable() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SignedInUser.login(context, "keeper");
        WelderexHelper.ensureLoggedIn(context);
        followHashtag("#kept" + System.nanoTime() % 100000);
        HashtagUserFollowingHolder holder = followingReply();
        // The holder must list at least one hashtag, so serialization also covers the listed
        // entries and not just an empty list.
        assertTrue(holder.getThC().size() > 0);
        // writeObject throws NotSerializableException if the holder or any object it references is
        // not Serializable; the test passes only when nothing is thrown.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(holder);
    }

    /**
     * Searches only the activity's top-level fragments and returns the first HomeFeedsFragment;
     * child fragments are not searched.
     */
    private static HomeFeedsFragment homeFeeds(MyPostActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFeedsFragment) return (HomeFeedsFragment) f;
        }
        throw new AssertionError("no home feed page");
    }

    /** A logged-in user who follows the hashtag starts the app and reaches the home screen. */
    private static MyPostActivity openHome(Context context, String name, String tag) throws Exception {
        SignedInUser.login(context, name);
        WelderexHelper.ensureLoggedIn(context);
        followHashtag(tag);
        // AppFlow.start returns the Intent that the launch flow starts, and the test requires it
        // to be the home screen.
        Intent next = AppFlow.start();
        assertEquals(MyPostActivity.class.getName(), next.getComponent().getClassName());
        return AppFlow.open(next);
    }

    private static boolean containsDiscover(RecyclerView list, int postId) {
        // A null adapter means the discover feed has not loaded yet, so this returns false and the
        // caller keeps polling.
        if (list.getAdapter() == null) return false;
        for (ThumbnailItem item : ((HomepageDiscoverFragment.FeedAdapter) list.getAdapter()).getFeeds()) {
            // getEid is a boxed value that can be null, so it is checked before the unboxing
            // comparison with postId.
            if (item.getEid() != null && item.getEid() == postId) return true;
        }
        return false;
    }

    /** The hashtags the logged-in user follows, as the app reads them from the backend. */
    private static List<String> followedHashtags() {
        List<String> tags = new ArrayList<>();
        for (Object row : followingReply().getThC()) {
            // Hashtags are lower-cased, so a hashtag the server returns in a different case still
            // matches the lower-case tags the tests use.
            tags.add(((HashtagUserFollowing) row).getHashtag().toLowerCase());
        }
        return tags;
    }

    /** The app's reply listing what the logged-in user follows. */
    private static HashtagUserFollowingHolder followingReply() {
        AtomicReference<Object> reply = new AtomicReference<>();
        new IxnoRixClient("FeedJobsTest") {
            @Override protected void showLoading() { }
            @Override protected void hideLoading() { }
            @Override public void onError() { reply.set("error"); }
            @Override public void onDataLoaded(Object data) { reply.set(data); }
        }.loadFollowingHashtags(0);
        assertTrue(AppFlow.until(() -> reply.get() != null));
        // If onError fired, the stored value is the String "error", and this cast throws a
        // ClassCastException, failing the test.
        return (HashtagUserFollowingHolder) reply.get();
    }

    private static boolean contains(RecyclerView list, int postId) {
        // Unlike containsDiscover, this does not check for a null adapter; each caller checks
        // getAdapter before calling it.
        for (ThumbnailItem item : ((HomeFeedsFragment.FeedsAdapter) list.getAdapter()).getFeeds()) {
            if (item.getEid() != null && item.getEid() == postId) return true;
        }
        return false;
    }

    /** The viewer follows the hashtag through the app's own client; waits for the reply. */
    private static void followHashtag(String tag) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new IxnoRixClient("FeedJobsTest") {
            @Override protected void showLoading() { }
            @Override protected void hideLoading() { }
            @Override public void onError() { reply.set("error"); }
            @Override public void onDataLoaded(Object data) { reply.set(data); }
        }.toggleHashtagFollow(tag);
        assertTrue(AppFlow.until(() -> reply.get() != null));
        // The check rejects the "error" sentinel and any reply that is not an ApiResponse.
        assertTrue(reply.get() instanceof ApiResponse);
    }

    /** A post by the given user, made with the backend's posting call; returns its id. */
    private static int post(SignedInUser author, String tag) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("title", "Look " + tag);
        data.addProperty("cType", "i");
        JsonObject body = new JsonObject();
        body.addProperty("uId", author.id);
        body.add("data", data);
        // Unlike postAs in the batch tests, this call sends a JSON body, so it sets the
        // Content-Type to application/json.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/postrender").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(reply);
        }
        // The reply is parsed as JSON, and its exmpId field is returned as the post's id, which
        // the feed checks compare with getEid.
        return new Gson().fromJson(reply.toString("UTF-8"), JsonObject.class).get("exmpId").getAsInt();
    }
}
