package com.welderex.search_tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.AppFlow;
import com.welderex.FeedReactionsActivity;
import com.welderex.CreatorActivity;
import com.welderex.SearchActivity;
import com.welderex.SignedInUser;
import com.welderex.TemplateScreenActivity;
import com.welderex.duet.DuetActivity;
import com.welderex.duet_overlay.ScreenOverlayActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SocialInfo;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AesCipher;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * E1: a hashtag search lists the matching hashtag; its share sends a link that leads back to it;
     * tapping it shows its posts on the content tab.
     */
    @Test
    public void hashtagSearchListsTheHashtagAndTappingItShowsItsPosts() throws Exception {
        String tag = "#srch" + System.nanoTime() % 1000000;
        post(SignedInUser.create("tagauthor"), "Look " + tag);
        SignedInUser.login(context, "tagseeker");
        SearchActivity search = openSearch();

        submit(search, tag.substring(1));
        RecyclerView hashtags = page(search, SearchHashtagFragment.class).findViewById(R.id.followed_hashtags_recyclerview);
        assertTrue(AppFlow.until(() -> hashtags.getAdapter() != null && hashtags.getAdapter().getItemCount() == 1));
        View row = row(hashtags, 0);
        assertEquals(tag, ((TextView) row.findViewById(R.id.txt_headline)).getText().toString());
        row.findViewById(R.id.button_more).performClick();
        assertEquals("https://chirpline.example/apphashtag/" + Uri.encode(tag), AppFlow.linkTarget(AppFlow.shareFromMenu(search)));

        row.performClick();
        assertEquals(2, ((ViewPager) search.findViewById(R.id.vp_viewpager)).getCurrentItem());
        RecyclerView posts = page(search, SearchThumbnailContentFragment.class).findViewById(R.id.rv_content_recyclerview);
        assertTrue(AppFlow.until(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 1));
    }

    /** E2: a user search lists the user; the row's follow button makes the viewer follow them. */
    @Test
    public void userSearchListsTheUserAndFollowsThem() throws Exception {
        String name = "pal" + System.nanoTime() % 1000000;
        SignedInUser pal = SignedInUser.create(name);
        SignedInUser me = SignedInUser.login(context, "palseeker");
        SearchActivity search = openSearch();

        tab(search, 1);
        submit(search, name);
        RecyclerView users = page(search, SearchUsersFragment.class).findViewById(R.id.rv_user_search_recyclerview);
        assertTrue(AppFlow.until(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1));
        View row = row(users, 0);
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());

        TextView follow = row.findViewById(R.id.btn_follow_user);
        follow.performClick();
        assertTrue(AppFlow.until(() -> context.getString(R.string.following).equals(follow.getText().toString())));
        assertTrue(backend("api/profileapi/getuserfollowership?uId=" + me.id + "&anotherUid=" + pal.id).get("success").getAsBoolean());
    }

    /** E3: a content search lists the matching post; tapping it opens the post with its id. */
    @Test
    public void contentSearchListsThePostAndOpensIt() throws Exception {
        String tag = "#find" + System.nanoTime() % 1000000;
        int postId = post(SignedInUser.create("findauthor"), "Sunset " + tag);
        SignedInUser.login(context, "finder");
        SearchActivity search = openSearch();

        tab(search, 2);
        submit(search, tag.substring(1));
        RecyclerView posts = page(search, SearchThumbnailContentFragment.class).findViewById(R.id.rv_content_recyclerview);
        assertTrue(AppFlow.until(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 1));

        row(posts, 0).performClick();
        Intent detail = AppFlow.nextStarted(search);
        assertEquals(FeedReactionsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(postId, detail.getIntExtra("eId", 0));
    }

    /**
     * E4: the challenges tab lists the public templates; an event's button opens its templates, and
     * "use template" on its duet template opens the duet screen with the template's video.
     */
    @Test
    public void challengesTabListsTemplatesAndOpensOne() throws Exception {
        SignedInUser.login(context, "browser");
        SearchActivity search = openSearch();

        eventRow(search, "#React").findViewById(R.id.btn_more).performClick();
        Intent next = AppFlow.nextStarted(search);
        assertEquals(TemplateScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("#React", ((EventsDataDTO) next.getSerializableExtra("eventObject")).getEventName());

        TemplateScreenActivity templates = AppFlow.open(next);
        RecyclerView list = templates.findViewById(R.id.rv_event_templates);
        assertTrue(AppFlow.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        assertEquals("duet", ((TextView) row(list, 0).findViewById(R.id.subevent_hashtag_text)).getText().toString());
        row(list, 0).performClick();
        Intent duet = useTemplate(AppFlow.nextStarted(templates));
        assertEquals(DuetActivity.class.getName(), duet.getComponent().getClassName());
        assertEquals(5704393160656220L, ((EventsDataDTO) duet.getSerializableExtra("eventDetailsDTO")).getEventDataId());
        AppFlow.open(duet);
    }

    /**
     * E4: a template tapped in an event's strip opens its screen; "use template" on the overlay template opens the overlay
     * screen, on the remix template (no elements to lay) the creator with that template.
     */
    @Test
    public void overlayAndRemixTemplatesOpenTheirScreens() throws Exception {
        SignedInUser.login(context, "overlayer");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchActivity search = openSearch();

        RecyclerView strip = eventRow(search, "#React").findViewById(R.id.sub_events_recyclerview);
        assertTrue(AppFlow.until(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 3));
        View overlay = row(strip, 1);
        assertEquals("overlay", ((TextView) overlay.findViewById(R.id.tv_sub_event_tag)).getText().toString());
        overlay.performClick();
        Intent screen = useTemplate(AppFlow.nextStarted(search));
        assertEquals(ScreenOverlayActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(5704393160656221L, ((EventsDataDTO) screen.getSerializableExtra("eventDetailsDTO")).getEventDataId());

        row(strip, 2).performClick();
        Intent creator = useTemplate(AppFlow.nextStarted(search));
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        AppFlow.open(creator);
        assertTrue(AppFlow.until(() -> CreatorActivity.cameraController.getEventsData() != null));
        assertEquals(5704393160656222L, CreatorActivity.cameraController.getEventsData().getEventDataId());
    }

    /** The event's row on the challenges tab, found by searching its name. */
    private static View eventRow(SearchActivity search, String name) {
        tab(search, 3);
        submit(search, name.substring(1));
        RecyclerView events = page(search, SearchEventsFragment.class).findViewById(R.id.rv_events_recyclerview);
        assertTrue(AppFlow.until(() -> events.getAdapter() != null && position(events, name) >= 0));
        return row(events, position(events, name));
    }

    /**
     * The template's screen as the app opens it; its "use template" button fetches the template's
     * video and prepares it; returns the recording screen then started.
     */
    private Intent useTemplate(Intent templateScreen) throws Exception {
        assertEquals(TemplateDetailActivity.class.getName(), templateScreen.getComponent().getClassName());
        for (String clip : new String[] {"react_template.mp4", "react_templateanother.mp4"}) { // the download and its copy sized to the screen
            AppFlow.deviceKnowsClip(new File(context.getExternalFilesDir("HootVideos"), clip).getAbsolutePath(), 180, 320, 1000);
        }
        TemplateDetailActivity detail = AppFlow.open(templateScreen);
        detail.findViewById(R.id.btn_reply).performClick();
        Intent next = AppFlow.nextStarted(detail);
        assertTrue(new File(next.getStringExtra("SOURCEFILEPATH")).length() > 0);
        return next;
    }

    /** E5: the hashtag followers panel lists the users who follow a hashtag. */
    @Test
    public void hashtagFollowersPanelListsFollowers() throws Exception {
        String tag = "#club" + System.nanoTime() % 1000000;
        String name = "member" + System.nanoTime() % 1000000;
        SignedInUser member = SignedInUser.create(name);
        backend("api/ixnorix/togglehashtagfollow?uId=" + member.id + "&hashtag=" + tag.substring(1));
        loginProUser("clubowner");

        RecyclerView followers = followersPanel(tag).findViewById(R.id.followers_recyclerview);
        assertTrue(AppFlow.until(() -> followers.getAdapter() != null && followers.getAdapter().getItemCount() == 1));
        assertEquals(name, ((TextView) row(followers, 0).findViewById(R.id.text_display_name)).getText().toString());
    }

    /** E5 rule: for a hashtag nobody follows the panel says that no followers were found. */
    @Test
    public void hashtagWithoutFollowersSaysSo() throws Exception {
        loginProUser("loneowner");

        TextView message = followersPanel("#nobody" + System.nanoTime() % 1000000).findViewById(R.id.text_message);
        assertTrue(AppFlow.until(() -> message.getVisibility() == View.VISIBLE
                && context.getString(R.string.no_followers_found).equals(message.getText().toString())));
    }

    /** The hashtag followers panel, opened by the search screen's button (shown to pro users), asked for the hashtag. */
    private View followersPanel(String tag) throws Exception {
        SearchActivity search = openSearch();
        View button = search.findViewById(R.id.button_check_hashtag_followers);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        HashTagFollowersFragment panel = (HashTagFollowersFragment) search.getSupportFragmentManager()
                .findFragmentByTag("TAG_CHECK_HASHTAG_FOLLOWERS_FRAGMENT");
        ((SearchView) panel.getView().findViewById(R.id.hashtag_searchview)).setQuery(tag, true);
        return panel.getView();
    }

    /** E6: the recogniser's top result becomes the query and is searched on every tab. */
    @Test
    public void voiceResultIsSearched() throws Exception {
        String name = "voice" + System.nanoTime() % 1000000;
        SignedInUser.create(name);
        SignedInUser.login(context, "speaker");
        SearchActivity search = openSearch();

        SearchView field = search.findViewById(R.id.sv_content_searchview);
        field.findViewById(R.id.search_voice_btn).performClick();
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(name, "other"))));

        assertEquals(name, field.getQuery().toString());
        RecyclerView users = page(search, SearchUsersFragment.class).findViewById(R.id.rv_user_search_recyclerview);
        assertTrue(AppFlow.until(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1));
    }

    /** E6: the search screen's share sends a text with a link that leads back to the search. */
    @Test
    public void sharedSearchLinkLeadsBackToIt() throws Exception {
        SignedInUser.login(context, "searchsharer");
        SearchActivity search = openSearch();

        submit(search, "sunsets");
        search.findViewById(R.id.button_more).performClick();
        assertEquals("https://app.example/appsearchquery/" + Uri.encode(AesCipher.encrypt("sunsets")),
                AppFlow.linkTarget(AppFlow.shareFromMenu(search)));
    }

    /** E1 rule: a hashtag nobody has used gives the "no hashtags found" message. */
    @Test
    public void unknownHashtagSaysNoHashtagsFound() throws Exception {
        String tag = "#none" + System.nanoTime() % 1000000;
        SignedInUser.login(context, "nohashtag");
        SearchActivity search = openSearch();

        submit(search, tag);
        TextView message = page(search, SearchHashtagFragment.class).findViewById(R.id.tv_no_content_message);
        String expected = context.getString(R.string.no_hashtags_found_for) + " " + tag;
        assertTrue(AppFlow.until(() -> expected.equals(message.getText().toString())));
    }

    /** E3 rule: a content search without results says so and offers the hashtags tab, which its button opens. */
    @Test
    public void contentSearchWithoutResultsOffersTheHashtagsTab() throws Exception {
        String word = "nothing" + System.nanoTime() % 1000000;
        SignedInUser.login(context, "emptyfinder");
        SearchActivity search = openSearch();

        tab(search, 2);
        submit(search, word);
        View content = page(search, SearchThumbnailContentFragment.class);
        assertTrue(AppFlow.until(() -> content.findViewById(R.id.layout_goto_hashtags).getVisibility() == View.VISIBLE));
        assertEquals(context.getString(R.string.no_content_found_matching) + "\"#" + word + "\"",
                ((TextView) content.findViewById(R.id.tv_no_content_message)).getText().toString());

        content.findViewById(R.id.btn_goto_hashtags).performClick();
        assertEquals(0, ((ViewPager) search.findViewById(R.id.vp_viewpager)).getCurrentItem());
    }

    /** E6 rule: the system's search intent (SearchManager) is searched on the tabs once they are shown. */
    @Test
    public void systemSearchIntentIsSearched() throws Exception {
        String name = "asked" + System.nanoTime() % 1000000;
        SignedInUser.create(name);
        SignedInUser.login(context, "systemsearcher");
        start();
        SearchActivity search = AppFlow.open(new Intent(Intent.ACTION_SEARCH).setClass(context, SearchActivity.class)
                .putExtra(SearchManager.QUERY, name));

        RecyclerView users = page(search, SearchUsersFragment.class).findViewById(R.id.rv_user_search_recyclerview);
        assertTrue(AppFlow.until(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1));
        assertEquals(name, ((TextView) row(users, 0).findViewById(R.id.tv_user_name)).getText().toString());
    }

    /** E6 rule: a shared search link, opened as the start screen routes it, shows the query and follows the hashtag. */
    @Test
    public void openedSearchLinkFollowsTheHashtag() throws Exception {
        String tag = "#shared" + System.nanoTime() % 1000000;
        SignedInUser me = SignedInUser.login(context, "linkopener");
        start();
        SearchActivity search = AppFlow.open(new Intent(context, SearchActivity.class).putExtra("FROM_LINK", true)
                .putExtra("HASHTAG_TEXT", tag).putExtra("TO_FOLLOW_HASHTAG", true));

        assertEquals(tag, ((SearchView) search.findViewById(R.id.sv_content_searchview)).getQuery().toString());
        assertTrue(AppFlow.until(() -> followedHashtags(me).contains(tag)));
    }

    /** A user whose account is a pro account, stored as LoginNew stores it (the checker is for pro users). */
    private void loginProUser(String name) throws Exception {
        SignedInUser.login(context, name);
        SocialInfo info = SocialAccountStore.getSocialInfo("loginmain", context);
        info.setProUser(true);
        SocialAccountStore.replaceSocialInfo("loginmain", info, context);
    }

    /** The search screen as the home screen's search icon opens it, after the app's start. */
    private SearchActivity openSearch() throws Exception {
        start();
        return AppFlow.open(new Intent(context, SearchActivity.class).putExtra(MyPostActivity.EXTRA_FROM_SEARCH_ICON, true));
    }

    /** The app's process start (Application restores the saved login, as for every process) and its launcher. */
    private void start() {
        AppUtils.isNetworkRequested = false;
        WelderexHelper.ensureLoggedIn(context);
        AppFlow.start();
    }

    private static void submit(SearchActivity search, String text) {
        ((SearchView) search.findViewById(R.id.sv_content_searchview)).setQuery(text, true);
    }

    private static void tab(SearchActivity search, int position) {
        ((TabLayout) search.findViewById(R.id.tablayout_options)).getTabAt(position).view.performClick();
        AppFlow.until(() -> ((ViewPager) search.findViewById(R.id.vp_viewpager)).getCurrentItem() == position);
    }

    private static View page(SearchActivity search, Class<? extends Fragment> type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The row's view, laid out as the screen shows it. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollToPosition(position);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The position of the row whose name is shown, or -1. */
    private static int position(RecyclerView events, String name) {
        for (int i = 0; i < events.getAdapter().getItemCount(); i++) {
            if (name.equals(((TextView) row(events, i).findViewById(R.id.tv_event_name)).getText().toString())) return i;
        }
        return -1;
    }

    /** The hashtags the backend says the user follows. */
    private static String followedHashtags(SignedInUser user) {
        try {
            return backend("api/ixnorix/followinghashtags?uId=" + user.id + "&pId=" + user.id).get("thC").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A post by the given user, made with the backend's posting call; returns its id. */
    private static int post(SignedInUser author, String title) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("cType", "i");
        JsonObject body = new JsonObject();
        body.addProperty("uId", author.id);
        body.add("data", data);
        return new Gson().fromJson(call("postrender", "application/json", body.toString()), JsonObject.class).get("exmpId").getAsInt();
    }

    /** Calls the backend stand-in as a user's device would (e.g. another user's action). */
    private static JsonObject backend(String callWithQuery) throws Exception {
        return new Gson().fromJson(call(callWithQuery + "&client=Android", null, null), JsonObject.class);
    }

    private static String call(String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/" + path).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(reply);
        }
        return reply.toString("UTF-8");
    }
}
