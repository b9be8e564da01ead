/*
 * Robolectric tests of where SplashScreen routes a plain start, a shared link or a tapped tray
 * notification. They also cover the first-run and settings language choice and some jobs done at
 * start: requeueing an unsent video post, sending a push token that arrived before login, and
 * retrying a linked video's download. A logged-in user who follows no hashtag is routed to
 * onboarding, so most tests follow one first through follow. Each launch builds SplashScreen with
 * its intent, and the test checks the intent it starts next. Some checks read the backend's data
 * files from disk.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.api.IxnoRixClient;
import com.welderex.home_page.MyPostActivity;
import com.welderex.live.MyGcmListenerService;
import com.welderex.onboarding.OnboardingActivity;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppUtils;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.utils.WelderexHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs A1 to A4: the app's start and routing, shared links, tray notifications, the language. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The application context, shared by the helpers and every test.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void backToEnglish() {
        // The language tests switch the app's language. Resetting the default locale keeps the
        // next test in English.
        Locale.setDefault(Locale.ENGLISH);
    }

    /** A1: a logged-in user who follows a hashtag lands on the home feed. */
    @Test
    public void followerOfAHashtagStartsOnHome() throws Exception {
        SignedInUser.login(context, "homer");
        // Following a hashtag is what lets the start route to home rather than onboarding.
        follow("#welding");
        Intent next = AppFlow.start();
        assertEquals(MyPostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MyPostActivity", next.getStringExtra("INSTALLPAGE"));
        assertTrue(AppUtils.isFollowingHashtag(AppUtils.userPrefix, context));
    }

    /** A2: a shared profile link (id as a link token) opens that user's profile. */
    @Test
    public void sharedProfileLinkOpensThatProfile() throws Exception {
        SignedInUser.login(context, "linkreader");
        follow("#news");
        SignedInUser shared = SignedInUser.create("sharedone");
        // The link path carries the user id encrypted with AesCipher. The profile screen receives
        // the plain id as the int "pId".
        Intent next = openLink("https://social.example/appuser/" + AesCipher.encrypt(shared.id));
        assertEquals(AnotherUserProfileViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.parseInt(shared.id), next.getIntExtra("pId", 0));
        assertTrue(next.getBooleanExtra("FROM_LINK", false));
    }

    /** A3: tapping a push notification about a post opens that post's reactions. */
    @Test
    public void trayNotificationOpensThePost() throws Exception {
        SignedInUser.login(context, "notified");
        follow("#travel");
        Intent tap = new Intent("OPEN_DEF_WELDEREX_ACTIVITY");
        tap.setClass(context, SplashScreen.class);
        // The image path the reactions screen gets is built from cV; here "v4242" becomes the
        // "v4242.png" file in imagePath.
        tap.putExtra("actJSON", "{\"eid\":4242,\"parId\":4242,\"cV\":\"v4242\"}");
        tap.putExtra("exId", "4242");
        tap.putExtra("title", "New post");
        // setup runs the splash screen's lifecycle, which routes the tap and starts the next
        // screen.
        Intent next = AppFlow.nextStarted(Robolectric.buildActivity(SplashScreen.class, tap).setup().get());
        assertEquals(FeedReactionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_OUTSIDE_NOTIFICATION", false));
        assertEquals("https://cdnobject.service.example/v4242.png?s=480", next.getStringExtra("imagePath"));
        // The notification's extras are passed along as a Bundle.
        Bundle tray = next.getBundleExtra("BUNDLE_OUTSIDE_NOTIFICATION");
        assertEquals("4242", tray.getString("exId"));
    }

    /** A4: the first-run language choice is saved and applied, and the login screen speaks it. */
    @Test
    public void chosenLanguageIsSavedAndLoginScreenSpeaksIt() throws Exception {
        // Each row holds the list position, the expected language code, and the expected texts of
        // the login button, the phone tab and the forgot-password link.
        String[][] choices = {{"1", "hi", "लॉग इन करें", "फ़ोन", "पासवर्ड भूल गए?"},
                {"4", "bn", "লগ ইন করুন", "ফোন", "পাসওয়ার্ড ভুলে গেছেন?"}};
        for (String[] choice : choices) {
            AppUtils.userPrefix = null;
            LanguageSelectActivity screen = AppFlow.open(AppFlow.start());
            RecyclerView list = screen.findViewById(R.id.language_recyclerview);
            // A RecyclerView creates view holders only after measure and layout. 1080 by 1920
            // leaves room to bind positions up to 4.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // Clicks the row at the position in choice[0].
            list.findViewHolderForAdapterPosition(Integer.parseInt(choice[0])).itemView.performClick();
            assertEquals(choice[1], WelderexHelper.getSelectedLanguage(context));
            screen.findViewById(R.id.btn_proceed).performClick();
            // Proceeding saves the language first, as asserted above, then opens the login screen.
            Intent next = AppFlow.nextStarted(screen);
            assertEquals(LoginNew.class.getName(), next.getComponent().getClassName());
            LoginNew login = AppFlow.open(next);
            assertEquals(choice[2], ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
            assertEquals(choice[3], ((TextView) login.findViewById(R.id.number_tab)).getText().toString());
            assertEquals(choice[4], ((TextView) login.findViewById(R.id.forget_password_call)).getText().toString());
        }
    }

    /** A4 from the settings: a language button saves the language and reopens the screen. */
    @Test
    public void settingsLanguageButtonSwitchesAndReopens() throws Exception {
        SignedInUser.login(context, "polyglot");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        // The language buttons appear some time after the profile opens.
        assertTrue(AppFlow.until(() -> profile.findViewById(R.id.tv_marathi) != null));
        profile.findViewById(R.id.tv_marathi).performClick();
        assertEquals("mr", WelderexHelper.getSelectedLanguage(context));
        // The screen finishes and starts itself again, so its texts are loaded in the new
        // language.
        assertTrue(profile.isFinishing());
        assertEquals(ProfileActivity.class.getName(), AppFlow.nextStarted(profile).getComponent().getClassName());
    }

    // ---- rules the start and its routes rest on

    /** A video post left unsent by the last run is handed to the video upload service at start. */
    @Test
    public void unsentVideoPostIsQueuedAgainAtStart() throws Exception {
        SignedInUser.login(context, "poster");
        follow("#entertainment");
        PostContent post = new PostContent();
        post.setPostId("pending-1");
        post.setDescription("video");
        post.setScheduled(true);
        // Saved as scheduled, as an upload left unfinished by an earlier run would be.
        PostManager.savePost(post, context.getSharedPreferences(PostManager.postManagerKey, 0));
        AppFlow.start();
        Intent upload = shadowOf((Application) context).getNextStartedService();
        // Other services may start first, so the loop skips them until it finds UploadVideoService
        // or runs out.
        while (upload != null && !upload.getComponent().getClassName().endsWith("UploadVideoService")) {
            upload = shadowOf((Application) context).getNextStartedService();
        }
        assertTrue(upload != null && upload.getStringExtra(PostManager.postContentKey).contains("pending-1"));
        // Once handed on, the saved post is no longer marked as scheduled.
        assertTrue(!PostManager.getPosts(context.getSharedPreferences(
                PostManager.postManagerKey, 0)).get(0).isScheduled());
    }

    /** A link to one's own profile opens one's own profile screen. */
    @Test
    public void linkToOwnProfileOpensOwnProfile() throws Exception {
        SignedInUser me = SignedInUser.login(context, "selfie");
        follow("#startups");
        // Your own id routes to ProfileActivity, not AnotherUserProfileViewActivity.
        Intent next = openLink("https://social.example/appuser/" + AesCipher.encrypt(me.id));
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Hashtag links carry the hashtag as it is (no token) and ask search to follow it. */
    @Test
    public void hashtagFollowLinkOpensSearchToFollowIt() throws Exception {
        SignedInUser.login(context, "tagfan");
        follow("#legal");
        Intent next = openLink("https://social.example/apphashtagfollow/welding");
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("welding", next.getStringExtra("HASHTAG_TEXT"));
        assertTrue(next.getBooleanExtra("TO_FOLLOW_HASHTAG", false));
    }

    /** A user who follows no hashtag is onboarded first; the link goes along to onboarding. */
    @Test
    public void linkOpenedBeforeAnyHashtagIsFollowedGoesThroughOnboarding() throws Exception {
        // No hashtag is followed here, so the link cannot be opened directly.
        SignedInUser.login(context, "fresh");
        String token = AesCipher.encrypt(SignedInUser.create("target").id);
        Intent next = openLink("https://social.example/appuser/" + token);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // Onboarding receives the link's kind and its token unchanged, to open it afterwards.
        assertEquals("appuser", next.getStringExtra("INSTALLPAGE"));
        assertEquals(token, next.getStringExtra("INSTALLPAGEID"));
    }

    /** A tray notification that names no post opens the notification list. */
    @Test
    public void notificationWithoutPostOpensNotificationList() throws Exception {
        SignedInUser.login(context, "listener");
        follow("#politics");
        Intent tap = new Intent("OPEN_DEF_WELDEREX_ACTIVITY");
        tap.setClass(context, SplashScreen.class);
        // No actJSON, so no post is named.
        tap.putExtra("title", "Someone followed you");
        Intent next = AppFlow.nextStarted(Robolectric.buildActivity(SplashScreen.class, tap).setup().get());
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A push token that arrived before login is sent for the user at the next start. */
    @Test
    public void tokenReceivedBeforeLoginIsSentAtStart() throws Exception {
        // With no user prefix, the token arrives as if no one were logged in.
        AppUtils.userPrefix = null;
        // nanoTime makes the token unique, so a token stored by another test cannot match.
        String token = "early-token-" + System.nanoTime();
        Robolectric.setupService(MyGcmListenerService.class).onNewToken(token);
        SignedInUser user = SignedInUser.login(context, "early");
        AppFlow.start();
        // Waits until the backend's store lists the token under this user's id.
        assertTrue(AppFlow.until(() -> storedPushToken(user.id).contains(token)));
    }

    /** A linked video post whose clip failed to download (not on the CDN yet) downloads it when opened again. */
    @Test
    public void linkedVideoThatFailedToDownloadIsDownloadedWhenOpenedAgain() throws Exception {
        SignedInUser me = SignedInUser.login(context, "clipfan");
        follow("#cinema");
        // A clip name unique to this run, so the clip is not on the media folder when the link is
        // first opened.
        String clip = "vid/late" + System.nanoTime() + ".mp4";
        String eid;
        // Asks the backend for a video post that uses this clip and reads the post's id from
        // "exmpId".
        try (java.io.InputStream in = new java.net.URL("https://app.example/postrender?uId=" + me.id + "&cType=video%3D" + clip).openStream()) {
            eid = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class).get("exmpId").getAsString();
        }
        // Uri.encode keeps the encrypted token as a single path segment.
        String link = "https://social.example/appcontent/" + Uri.encode(AesCipher.encrypt(eid));
        assertEquals(FeedReactionsActivity.class.getName(), openLink(link).getComponent().getClassName());
        // The first download fails, since the clip does not exist yet.
        afterLinkDownloads();
        // Puts 4096 bytes at the clip's path, so the second open can download it.
        Files.write(Paths.get("stubs/server/target/data/media", clip), new byte[4096]);
        openLink(link);
        afterLinkDownloads();
        // The download cache must now hold all 4096 bytes for the post.
        assertEquals(4096, com.welderex.utils.Application.getDownloadCache(null).getCachedBytes(eid, 0, -1));
    }

    /** Waits for the link's media downloads, which run one after another on their own serial. */
    private static void afterLinkDownloads() {
        AtomicBoolean done = new AtomicBoolean();
        // Queues a task on the same "LOADLINKVIDEO" serial. Tasks there run in order, so this one
        // runs only after the link's downloads.
        com.welderex.videotrimmer.task.TaskRunner.execute(new com.welderex.videotrimmer.task.TaskRunner.BackgroundTask("", 0, "LOADLINKVIDEO") {
            @Override
            public void run() {
                done.set(true);
            }
        });
        assertTrue(AppFlow.until(done::get));
    }

    private Intent openLink(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        link.setClass(context, SplashScreen.class);
        return AppFlow.nextStarted(Robolectric.buildActivity(SplashScreen.class, link).setup().get());
    }

    /** The push token the backend keeps for the user, as its store holds it. */
    private static String storedPushToken(String userId) {
        try {
            // Reads the backend's store file straight from disk.
            String store = new String(Files.readAllBytes(Paths.get("stubs/server/target/data/store.json")), StandardCharsets.UTF_8);
            // When the user has no entry, get returns null and String.valueOf turns it into
            // "null", so the contains check keeps failing until the token is stored.
            return String.valueOf(new Gson().fromJson(store, JsonObject.class)
                    .getAsJsonObject("pushTokens").get(userId));
        } catch (Exception e) {
            // A missing or unreadable file yields "" so until keeps waiting instead of throwing.
            return "";
        }
    }

    /** Follows a hashtag through the app's own client, as the onboarding page does. */
    private void follow(String hashtag) {
        // The client call needs the logged-in state set up first.
        WelderexHelper.ensureLoggedIn(context);
        AtomicBoolean done = new AtomicBoolean();
        // Both callbacks mark the call done. The loading hooks stay empty because there is no
        // screen.
        new IxnoRixClient("StartJobsTest") {
            @Override
            public void onError() {
                done.set(true);
            }

            @Override
            public void onDataLoaded(Object data) {
                done.set(true);
            }

            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }
        }.toggleHashtagFollow(hashtag);
        // Passes once either callback runs, on error too, so the follow's success is not itself
        // asserted.
        assertTrue(AppFlow.until(done::get));
    }
}
