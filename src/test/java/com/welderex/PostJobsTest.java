/*
 * Robolectric tests that drive the app's post screens against the backend, from opening a post to
 * liking, commenting, deleting and reporting it. Each test makes its posts through the backend's
 * posting call in post, signs in a new user and works the screens through their views. It then
 * checks what the screen shows and reads backend state back through the app's own API clients.
 * Those clients answer through callbacks, so helpers store each reply in an AtomicReference and
 * poll AppFlow.until for it. Viewers follow the post's hashtag before the home feed is opened, and
 * openFromHome waits for the post's card before tapping it. Tapping the card also stores its
 * reaction badge in lastCardReactions for the test to read afterwards.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.api.IxnoRixClient;
import com.welderex.api.CommentApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.ThumbnailFragment;
import com.welderex.discover.HomeFeedsFragment;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.CommentHolder;
import com.welderex.model.CommentTable;
import com.welderex.ui.PostDetailView;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import app.api.response.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    /** A 4x4 PNG: the picture of every test post. */
    private static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4Y2wMRwzEcQD7ExMhLF3NIwAAAABJRU5ErkJggg==";
    /** The reaction badge of the card openFromHome tapped. */
    private static String lastCardReactions;

    @Test
    public void postOpensFromHomeFeedWithItsThreadAndPlayer() throws Exception {
        // The remainder of nanoTime lies between -99999 and 99999, so each run uses a new hashtag
        // such as "#open42137" and does not pick up posts left by earlier runs.
        String tag = "#open" + System.nanoTime() % 100000;
        SignedInUser author = SignedInUser.create("opener");
        // A parent id of 0 makes a top-level post; its id names the thread, and the next line
        // posts a reply under it.
        int thread = post(author, tag, 0);
        post(SignedInUser.create("reactor"), "", thread);

        FeedReactionsActivity detail = openFromHome("watcher", tag, thread);
        // The badge was read by openFromHome before the card was tapped; with one reply under the
        // post it reads "2".
        assertEquals("2", lastCardReactions);
        View page = currentPage(detail);
        assertEquals(author.user.getDisplayName(), ((TextView) page.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlthumbnail_handler).getVisibility());
        // The player shows an image post in its picture view (Fresco's pipeline does not finish
        // under Robolectric, so the picture itself is not checked).
        SimpleDraweeView image = page.findViewById(R.id.dummy_imgView);
        // The picture view is made visible after the page binds, so the test polls instead of
        // checking once.
        assertTrue(AppFlow.until(() -> image.getVisibility() == View.VISIBLE));
        // The thread counts the post and its reply (the thread bar shows); the reply gets a page after the post's.
        assertTrue(AppFlow.until(() -> page.findViewById(R.id.pr_details_top_bar).getVisibility() == View.VISIBLE));
        ViewPager pager = detail.findViewById(R.id.feed_pager);
        // The pager's adapter grows to two pages, the post's and the reply's, once the thread is
        // loaded.
        assertTrue(AppFlow.until(() -> pager.getAdapter().getCount() == 2));
    }

    /** Rule of the post menu: opening it keeps the login, so the next start goes home. */
    @Test
    public void postMenuKeepsTheUserSignedIn() throws Exception {
        String tag = "#menu" + System.nanoTime() % 100000;
        int thread = post(SignedInUser.create("menued"), tag, 0);
        currentPage(openFromHome("menuuser", tag, thread)).findViewById(R.id.button_more).performClick();
        AppUtils.userPrefix = null; // a new process reads the stored login again
        // AppFlow.start returns the launch intent; its target shows where a fresh start lands with
        // the login read back from storage.
        assertEquals(MyPostActivity.class.getName(), AppFlow.start().getComponent().getClassName());
    }

    @Test
    public void likeIsCountedAndRecorded() throws Exception {
        String tag = "#like" + System.nanoTime() % 100000;
        int thread = post(SignedInUser.create("liked"), tag, 0);
        FeedReactionsActivity detail = openFromHome("liker", tag, thread);
        View page = currentPage(detail);
        // The post is new, so this count starts from zero and the like below must turn it into
        // "1".
        TextView count = page.findViewById(R.id.myeffecto_total_clickcount);

        page.findViewById(R.id.myeffecto_action_btn).performClick();
        assertTrue(AppFlow.until(() -> "1".contentEquals(count.getText())));
        // The second wait checks the backend side: the logged-in user's liked feed, loaded through
        // the app's client, lists the thread.
        assertTrue(AppFlow.until(() -> ids(load(c -> c.loadLikedContent(0, null))).contains(thread)));
    }

    @Test
    public void commentIsAddedListedAndDeleted() throws Exception {
        String tag = "#talk" + System.nanoTime() % 100000;
        int thread = post(SignedInUser.create("talked"), tag, 0);
        FeedReactionsActivity detail = openFromHome("talker", tag, thread);

        detail.findViewById(R.id.btn_comments).performClick();
        // The comments panel is inflated after the tap; the null check keeps the poll from failing
        // before the view exists.
        assertTrue(AppFlow.until(() -> detail.findViewById(R.id.no_comments_ui) != null
                && detail.findViewById(R.id.no_comments_ui).getVisibility() == View.VISIBLE));
        RecyclerView comments = detail.findViewById(R.id.comments_recyclerview);
        ((EditText) detail.findViewById(R.id.comment_edittext)).setText("Nice one");
        detail.findViewById(R.id.btn_comment).performClick();
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the wait
        // covers the item count and the bound holder together.
        assertTrue(AppFlow.until(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1
                && comments.findViewHolderForAdapterPosition(0) != null));
        View row = comments.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Nice one", ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_comment_count)).getText().toString());

        row.findViewById(R.id.btn_delete_comment).performClick();
        // Deleting a comment asks for confirmation first; the positive button carries out the
        // delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppFlow.until(() -> detail.findViewById(R.id.no_comments_ui).getVisibility() == View.VISIBLE));
        // After the screen shows the empty state again, the backend is asked as well, so a delete
        // shown only on the screen would fail here.
        assertEquals(0, commentsOnServer(thread));
    }

    @Test
    public void ownPostIsDeletedFromMyContent() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // This test opens the post from the user's own content grid, so it signs in directly and
        // follows no hashtag.
        SignedInUser me = SignedInUser.login(context, "deleter");
        WelderexHelper.ensureLoggedIn(context);
        int mine = post(me, "#mine", 0);

        Intent intent = new Intent(context, UserProfileContentActivity.class);
        intent.putExtra("TAG_USER_NAME", me.user.getDisplayName());
        UserProfileContentActivity content = AppFlow.open(intent);
        GridView grid = content.findViewById(R.id.content_grid);
        assertTrue(AppFlow.until(() -> grid.getChildCount() > 0));
        // The grid cell's click handler may sit on a nested view; clickDeepest goes down first
        // children until it finds a view with a listener.
        clickDeepest(grid.getChildAt(0));
        Intent next = AppFlow.nextStarted(content);
        // The grid starts the detail screen with the delete flag set, which this test needs for
        // its menu choice below.
        assertTrue(next.getBooleanExtra("NAV_FROM_CONTENT_FRAGMENT_ENABLE_DELETE", false));
        FeedReactionsActivity detail = AppFlow.open(next);

        currentPage(detail).findViewById(R.id.button_more).performClick();
        // Position 2 is the third entry of the menu opened with the delete flag; the confirmation
        // dialog's OK button is pressed next.
        chooseInLatestList(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // ids returns null on an error reply, so the null check keeps the poll going until a real
        // feed arrives without the post.
        assertTrue(AppFlow.until(() -> ids(load(c -> c.loadUserContent(0, null))) != null
                && !ids(load(c -> c.loadUserContent(0, null))).contains(mine)));
    }

    @Test
    public void postAndUserAreReported() throws Exception {
        String tag = "#report" + System.nanoTime() % 100000;
        int thread = post(SignedInUser.create("reported"), tag, 0);
        FeedReactionsActivity detail = openFromHome("reporter", tag, thread);

        // Each pass opens the post menu again and takes entry 1, then entry 2: one full report
        // flow per pass.
        for (int option = 1; option <= 2; option++) {
            currentPage(detail).findViewById(R.id.button_more).performClick();
            chooseInLatestList(option);
            chooseInLatestList(2);
            Dialog message = ShadowDialog.getLatestDialog();
            ((EditText) message.findViewById(R.id.edtInputMsg)).setText("spam " + option);
            message.findViewById(R.id.btnSend).performClick();
            // The result dialog replaces the message dialog; waiting for a different dialog with a
            // title view avoids reading the old one.
            assertTrue(AppFlow.until(() -> ShadowDialog.getLatestDialog() != message
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null));
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
            assertEquals("Reported", title.getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        }
    }

    // ---- rules and error paths

    @Test
    public void postLikedBeforeIsNotCountedAgain() throws Exception {
        String tag = "#again" + System.nanoTime() % 100000;
        int thread = post(SignedInUser.create("likedbefore"), tag, 0);
        loginFollowing("reliker", tag);
        // The like is sent through the client before the screen opens, so the tap below is a
        // second like by the same user.
        assertTrue(load(c -> c.sendLike(String.valueOf(thread), true)) instanceof ApiResponse);
        View page = currentPage(openFromHome(thread));

        page.findViewById(R.id.myeffecto_action_btn).performClick();
        assertTrue(AppFlow.until(() -> "Post already liked".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The shown count stays "0" after the refused like.
        assertEquals("0", ((TextView) page.findViewById(R.id.myeffecto_total_clickcount)).getText().toString());
    }

    @Test
    public void emptyCommentIsNotSent() throws Exception {
        String tag = "#quiet" + System.nanoTime() % 100000;
        int thread = post(SignedInUser.create("quiet"), tag, 0);
        FeedReactionsActivity detail = openFromHome("mute", tag, thread);

        detail.findViewById(R.id.btn_comments).performClick();
        assertTrue(AppFlow.until(() -> detail.findViewById(R.id.btn_comment) != null));
        // No text has been typed, so the send is refused on the device with a toast.
        detail.findViewById(R.id.btn_comment).performClick();
        assertEquals(detail.getString(R.string.comment_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, commentsOnServer(thread));
    }

    @Test
    public void ownPostOpenedFromHomeFeedOffersNoDelete() throws Exception {
        String tag = "#self" + System.nanoTime() % 100000;
        SignedInUser me = loginFollowing("selfviewer", tag);
        int mine = post(me, tag, 0);
        FeedReactionsActivity detail = openFromHome(mine);

        currentPage(detail).findViewById(R.id.button_more).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Opened from the home feed, without the delete flag, the menu of one's own post holds two
        // entries, the second being hashtag editing.
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals(detail.getString(R.string.hoot_edit_hashtags), menu.getAdapter().getItem(1).toString());
    }

    /** The post's full-screen picture (no screen of the app hosts it yet) loads the picture of the post it is made for. */
    @Test
    public void thumbnailLoadsThePostsPicture() throws Exception {
        File picture = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "local-post.png");
        // The decoded picture is written to a local file, so the post's player info is a plain
        // file path.
        Files.write(picture.toPath(), Base64.decode(IMAGE, Base64.DEFAULT));
        PostDetailView post = new PostDetailView(null);
        post.setThumbDTO(new ThumbnailItem().setEid(0).setPlayerInfo(picture.getPath()));
        MyFeedsReplyActivity host = Robolectric.buildActivity(MyFeedsReplyActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ThumbnailFragment(post)).commitNow();
        // A non-null controller shows that the picture view was given an image request; the image
        // itself is not checked.
        assertNotNull(((SimpleDraweeView) host.findViewById(R.id.post_imag)).getController());
    }

    /** A viewer following the hashtag starts the app, and taps the post's card in the home feed. */
    private static FeedReactionsActivity openFromHome(String viewer, String tag, int postId) throws Exception {
        loginFollowing(viewer, tag);
        return openFromHome(postId);
    }

    /** A new user, logged in on the device and following the hashtag through the app's client. */
    private static SignedInUser loginFollowing(String name, String tag) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SignedInUser user = SignedInUser.login(context, name);
        WelderexHelper.ensureLoggedIn(context);
        assertTrue(load(c -> c.toggleHashtagFollow(tag)) instanceof ApiResponse);
        return user;
    }

    /** The logged-in user starts the app and taps the post's card in the home feed. */
    private static FeedReactionsActivity openFromHome(int postId) throws Exception {
        // The launch intent is opened as the home screen, which the cast to MyPostActivity
        // expects.
        MyPostActivity home = AppFlow.open(AppFlow.start());
        RecyclerView feeds = home.findViewById(R.id.homepageUserFeedsRecyclerView);
        // The card must be in the adapter's list and laid out as a view holder before its views
        // can be read.
        assertTrue(AppFlow.until(() -> position(feeds, postId) >= 0 && feeds.findViewHolderForAdapterPosition(position(feeds, postId)) != null));
        View card = feeds.findViewHolderForAdapterPosition(position(feeds, postId)).itemView;
        lastCardReactions = ((TextView) card.findViewById(R.id.tv_reaction_count)).getText().toString();
        card.findViewById(R.id.cv_content_holder).performClick();
        Intent next = AppFlow.nextStarted(home);
        // The started intent carries the tapped item, so comparing its id shows the right card was
        // opened.
        assertEquals(postId, ((ThumbnailItem) next.getSerializableExtra("mainFeedThumbnailDTO")).getEid().intValue());
        return AppFlow.open(next);
    }

    private static int position(RecyclerView list, int postId) {
        // Before the feed has an adapter the post has no position, so -1 lets the caller's poll
        // try again.
        if (list.getAdapter() == null) return -1;
        List<ThumbnailItem> feeds = ((HomeFeedsFragment.FeedsAdapter) list.getAdapter()).getFeeds();
        for (int i = 0; i < feeds.size(); i++) {
            // Items without an id are skipped; the Integer id is unboxed to compare with the int
            // post id.
            if (feeds.get(i).getEid() != null && feeds.get(i).getEid() == postId) return i;
        }
        return -1;
    }

    /** The page the pager shows, once its author block is bound. */
    private static View currentPage(FeedReactionsActivity detail) {
        ViewPager pager = detail.findViewById(R.id.feed_pager);
        // The more button becomes visible once the author block is bound, so its visibility marks
        // child 0 as ready.
        assertTrue(AppFlow.until(() -> pager.getChildCount() > 0
                && pager.getChildAt(0).findViewById(R.id.button_more).getVisibility() == View.VISIBLE));
        return pager.getChildAt(0);
    }

    private static void chooseInLatestList(int position) {
        // This reads the latest dialog at once without waiting, so callers use it only when that
        // dialog is already shown.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void clickDeepest(View view) {
        // The loop stops at the first view with a click listener or at a leaf, and that view gets
        // the click.
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 && !view.hasOnClickListeners()) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        view.performClick();
    }

    /** A feed the app loads for the logged-in user, as post ids; null on error. */
    private static List<Integer> ids(Object reply) {
        // An error reply is the string "error", which is not a ThumbnailResponse, so it maps to
        // null.
        if (!(reply instanceof ThumbnailResponse)) return null;
        List<Integer> ids = new ArrayList<>();
        for (ThumbnailItem item : ((ThumbnailResponse) reply).getItems()) ids.add(item.getEid());
        return ids;
    }

    private static Object load(Consumer<IxnoRixClient> call) {
        // onError stores "error" instead of leaving the reference empty, so a failed call also
        // ends the wait below.
        AtomicReference<Object> reply = new AtomicReference<>();
        IxnoRixClient client = new IxnoRixClient("PostJobsTest") {
            @Override protected void showLoading() { }
            @Override protected void hideLoading() { }
            @Override public void onError() { reply.set("error"); }
            @Override public void onDataLoaded(Object data) { reply.set(data); }
        };
        call.accept(client);
        AppFlow.until(() -> reply.get() != null);
        return reply.get();
    }

    private static int commentsOnServer(int postId) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new CommentApi("PostJobsTest") {
            @Override protected void showLoading() { }
            @Override protected void hideLoading() { }
            @Override public void onError() { reply.set("error"); }
            @Override public void onDataLoaded(Object data) { reply.set(data); }
        }.loadComments(0, String.valueOf(postId));
        // A failed load leaves "error" in the reference, which never passes this check, so the
        // assertion fails on errors.
        assertTrue(AppFlow.until(() -> reply.get() instanceof CommentHolder));
        List<CommentTable> list = ((CommentHolder) reply.get()).getComments();
        // A holder without a comment list counts as zero comments.
        return list == null ? 0 : list.size();
    }

    /** An image post (or, with a parent, a reaction) made with the backend's posting call; returns its id. */
    private static int post(SignedInUser author, String tag, int parentId) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("title", "Look " + tag);
        data.addProperty("cType", "i");
        JsonObject body = new JsonObject();
        body.addProperty("uId", author.id);
        // The parent id goes as a string; 0 marks a top-level post, any other value makes a
        // reaction under that post.
        body.addProperty("parentId", String.valueOf(parentId));
        body.addProperty("thumb", IMAGE);
        body.add("data", data);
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
        // The reply's "exmpId" field holds the new post's id, which the tests use as the thread
        // id.
        return new Gson().fromJson(reply.toString("UTF-8"), JsonObject.class).get("exmpId").getAsInt();
    }
}
