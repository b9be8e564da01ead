/*
 * Drives the profile screens end to end under Robolectric: each test signs a user in, seeds state
 * by calling the backend over HTTP, opens an activity, taps views, and then checks both what the
 * screen shows and what the backend reports. Most checks poll through AppFlow.until, which takes a
 * condition and returns whether it came true, so the helpers used inside those lambdas wrap
 * checked exceptions in AssertionError. Several tests read the backend again after a tap, so a
 * screen change alone never passes a test. The helpers at the bottom find views, lay them out at a
 * fixed size and query the backend.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welderex.utils.AesCipher;
import com.welderex.utils.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Application context shared by every test, used to build intents, read string resources and
     * grant permissions.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /** D1: the own profile screen, reached from the bottom bar, shows the counts the backend holds. */
    @Test
    public void ownProfileShowsFollowerCount() throws Exception {
        // The fan follows the viewer through the backend before the profile opens, so the screen
        // should read followers "1" and following "0".
        SignedInUser me = signIn("viewer");
        SignedInUser fan = SignedInUser.create("fan");
        backend("api/profileapi/followunfollowuser?uId=" + fan.id + "&anotherUid=" + me.id);
        Activity profile = AppFlow.open(new Intent(context, ProfileActivity.class)
                .putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
        assertTrue(AppFlow.until(() -> "1".equals(text(profile, R.id.text_num_followers))));
        assertEquals("0", text(profile, R.id.text_num_following));
    }

    /** D5: another user's profile, opened as the user search opens it, shows the backend's name. */
    @Test
    public void anotherUsersProfileShowsTheirName() throws Exception {
        signIn("looker");
        SignedInUser other = SignedInUser.create("Other Person");
        Activity page = openOther(other);
        assertTrue(AppFlow.until(() -> other.user.getUniqueName().equals(text(page, R.id.et_profileName))));
    }

    /** D6: the follow button follows, then unfollows; the backend's followership follows it. */
    @Test
    public void followButtonTogglesFollowing() throws Exception {
        SignedInUser me = signIn("follower");
        SignedInUser other = SignedInUser.create("star");
        Activity page = openOther(other);
        String following = context.getString(R.string.following);
        // Waits for the follower count to be filled in, so the follow tap comes after the profile
        // has loaded.
        AppFlow.until(() -> !"".equals(text(page, R.id.text_num_followers)));
        page.findViewById(R.id.btn_follow_user).performClick();
        assertTrue(AppFlow.until(() -> following.equals(text(page, R.id.btn_follow_user))));
        // A true "success" from getuserfollowership means the backend records that the signed-in
        // user follows the other user.
        assertTrue(backend("api/profileapi/getuserfollowership?uId=" + me.id + "&anotherUid=" + other.id)
                .get("success").getAsBoolean());
        page.findViewById(R.id.btn_follow_user).performClick();
        assertTrue(AppFlow.until(() -> context.getString(R.string.follow).equals(text(page, R.id.btn_follow_user))));
        assertTrue(!backend("api/profileapi/getuserfollowership?uId=" + me.id + "&anotherUid=" + other.id)
                .get("success").getAsBoolean());
    }

    /** D8: a hashtag found by search is followed with its row's button, then unfollowed. */
    @Test
    public void searchedHashtagIsFollowedThenUnfollowed() throws Exception {
        // Takes the last six digits of nanoTime, for example 123456789 % 1000000 gives
        // "#weld456789", so each run searches for its own tag and the list can be expected to hold
        // exactly one row.
        String tag = "#weld" + System.nanoTime() % 1000000;
        SignedInUser author = SignedInUser.create("tagger");
        // The author posts a title that contains the tag, so the hashtag exists before the
        // searcher signs in.
        backend("postrender?uId=" + author.id + "&data=" + URLEncoder.encode("{\"title\":\"Hot " + tag + "\",\"cType\":\"i\"}", "UTF-8"));
        SignedInUser me = signIn("tagfan");
        SearchActivity search = AppFlow.open(new Intent(context, SearchActivity.class).putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
        ((SearchView) search.findViewById(R.id.sv_content_searchview)).setQuery(tag.substring(1), true);
        RecyclerView hashtags = search.findViewById(R.id.followed_hashtags_recyclerview);
        assertTrue(AppFlow.until(() -> hashtags.getAdapter() != null && hashtags.getAdapter().getItemCount() == 1));
        // Without a window the RecyclerView creates no child rows until it is measured and laid
        // out, so getChildAt(0) would return null.
        layout(hashtags);
        TextView follow = hashtags.getChildAt(0).findViewById(R.id.btn_follow_hashtag);
        follow.performClick();
        assertTrue(AppFlow.until(() -> followsTag(me, tag)));
        // The second tap is made only after the button reports enabled again.
        AppFlow.until(follow::isEnabled);
        follow.performClick();
        assertTrue(AppFlow.until(() -> !followsTag(me, tag)));
    }

    private static boolean followsTag(SignedInUser me, String tag) {
        try {
            // Matches the tag with its quotes in the serialized JSON, so "#weld12" is not found
            // just because "#weld123" is followed.
            return backend("api/ixnorix/followinghashtags?uId=" + me.id).toString().contains("\"" + tag + "\"");
        } catch (Exception e) {
            // Rethrown unchecked because the condition lambdas given to AppFlow.until cannot throw
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void layout(View view) {
        // Exact 1080 by 1920 specs give the view a fixed screen-sized box, whatever its layout
        // params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** D9: sharing another user's profile sends a text with the profile link. */
    @Test
    public void shareAnotherUsersProfileSendsLink() throws Exception {
        signIn("sharer");
        SignedInUser other = SignedInUser.create("shared");
        Activity page = openOther(other);
        page.findViewById(R.id.btn_share_profile).performClick();
        Intent sent = AppFlow.nextStarted(page);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is passed as the failure message, so a wrong link shows up in the
        // report.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("https://app.example/user/"));
    }

    /** D9: sharing the own profile sends a text with a link that leads back to the profile. */
    @Test
    public void shareOwnProfileSendsLink() throws Exception {
        SignedInUser me = signIn("proud");
        Activity profile = openOwnProfile();
        profile.findViewById(R.id.btn_share_profile).performClick();
        // The expected link ends in the user id encrypted with AesCipher and then Uri-encoded, so
        // any character outside the URI-safe set is percent-escaped the same way the app must
        // escape it.
        assertEquals("https://social.example/appuser/" + Uri.encode(AesCipher.encrypt(me.id)),
                AppFlow.linkTarget(AppFlow.shareFromMenu(profile)));
    }

    /** A user logged in on the device, past the app's start (which reads the stored account). */
    private SignedInUser signIn(String name) throws Exception {
        // Returns the user so tests can build backend calls from its id.
        SignedInUser user = SignedInUser.login(context, name);
        AppFlow.start();
        return user;
    }

    /** D2: the edit screen, opened from the own profile, saves user name, display name and about text. */
    @Test
    public void editProfileSavesNamesAndAbout() throws Exception {
        SignedInUser me = signIn("editor");
        Activity profile = openOwnProfile();
        // Tapping the name view on the own profile is what starts the edit screen, which is then
        // opened from the recorded intent.
        profile.findViewById(R.id.et_username).performClick();
        Activity edit = AppFlow.open(AppFlow.nextStarted(profile));
        assertEquals(context.getString(R.string.edit), text(edit, R.id.edit_profile));
        // The first tap on the edit button switches the screen into editing; the second tap, after
        // the fields are filled, saves.
        edit.findViewById(R.id.edit_profile).performClick();
        assertTrue(AppFlow.until(() -> edit.findViewById(R.id.pbar_desc_loading).getVisibility() == View.GONE));
        // Built from the user id, for example id "42" gives "welder42", so the unique name does
        // not clash with users from other tests.
        String unique = "welder" + me.id;
        ((TextView) edit.findViewById(R.id.et_profileName)).setText(unique);
        ((TextView) edit.findViewById(R.id.et_username)).setText("Wendy Welder");
        ((TextView) edit.findViewById(R.id.et_author_description)).setText("Welds steel");
        edit.findViewById(R.id.edit_profile).performClick();
        String saved = context.getString(R.string.details_saved);
        // String.valueOf turns a missing toast into "null", so the comparison stays false instead
        // of throwing.
        assertTrue(AppFlow.until(() -> saved.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        JsonObject user = backend("api/profileapi/getuserinfo?uId=" + me.id);
        assertEquals("Wendy Welder", user.get("displayName").getAsString());
        assertEquals(unique, user.get("uniqueName").getAsString());
        // The about text is read back from its own endpoint, under "msg".
        assertEquals("Welds steel", backend("api/profileapi/getuserdescription?uId=" + me.id).get("msg").getAsString());
    }

    /** D2: a picture from the gallery goes through the crop screen and is uploaded as the profile picture. */
    @Test
    public void profilePictureIsCroppedAndUploaded() throws Exception {
        SignedInUser me = signIn("photogenic");
        // Granting these up front keeps the picture flow from stopping at permission requests.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(context.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small 64 by 48 PNG in the cache dir plays the picked gallery image.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity edit = AppFlow.open(new Intent(context, ProfileEditActivity.class));
        edit.findViewById(R.id.btn_edit_profile_pic).performClick();
        AppFlow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the picture dialog's list is taken, and the result answered next is a
        // picked file.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        answer(edit, new Intent().setData(Uri.fromFile(photo)));
        // Only peeks, so the crop request stays queued for answer() to consume at the following
        // step.
        ShadowActivity.IntentForResult crop = shadowOf(edit).peekNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Reaches the crop screen's button row by position: the second child of the first child
        // under the content root, then taps that row's second child.
        LinearLayout buttons = (LinearLayout) ((LinearLayout) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        answer(edit, shadowOf(cropper).getResultIntent());
        // Robolectric records started services without running them, so the test builds
        // UploadService itself and delivers the start command with flags 0 and start id 1.
        Intent upload = shadowOf((Application) context).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        assertTrue(AppFlow.until(() -> hasPicture(me)));
    }

    /** Returns RESULT_OK with the data to the activity the screen started for a result. */
    private static void answer(Activity activity, Intent data) {
        // Consumes the pending for-result start, so each call answers the next request in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        // Waits until the screen either starts another activity for a result or starts a service,
        // the two next steps the callers expect.
        AppFlow.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                || shadowOf((Application) activity.getApplicationContext()).peekNextStartedService() != null);
    }

    private static boolean hasPicture(SignedInUser me) {
        try {
            JsonElement img = backend("api/profileapi/getuserinfo?uId=" + me.id).get("imgUrl");
            // A missing, null or empty imgUrl, or one containing "user.png", counts as no uploaded
            // picture.
            return img != null && !img.isJsonNull() && !img.getAsString().isEmpty() && !img.getAsString().contains("user.png");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** D2 rule: a user name another user holds is refused; the field goes back and the backend keeps the old name. */
    @Test
    public void takenUserNameIsRefused() throws Exception {
        SignedInUser holder = SignedInUser.create("holder");
        String taken = "taken" + holder.id;
        // The holder takes the name before the copycat signs in, so the name is already taken when
        // the edit is saved.
        backend("api/profileapi/username?uId=" + holder.id + "&username=" + taken);
        SignedInUser me = signIn("copycat");
        Activity edit = AppFlow.open(new Intent(context, ProfileEditActivity.class));
        edit.findViewById(R.id.edit_profile).performClick();
        ((TextView) edit.findViewById(R.id.et_profileName)).setText(taken);
        ((TextView) edit.findViewById(R.id.et_username)).setText("Copy Cat");
        edit.findViewById(R.id.edit_profile).performClick();
        String refused = context.getString(R.string.username_not_available);
        assertTrue(AppFlow.until(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The copycat's stored unique name must still differ from the taken one.
        assertTrue(!taken.equals(backend("api/profileapi/getuserinfo?uId=" + me.id).get("uniqueName").getAsString()));
    }

    /** D4: "browse content" on the own profile lists the user's posts and, on the second tab, likes. */
    @Test
    public void ownContentListsPostsAndLikes() throws Exception {
        SignedInUser me = signIn("poster");
        SignedInUser other = SignedInUser.create("author");
        backend("postrender?uId=" + me.id + "&data=" + URLEncoder.encode("{\"title\":\"mine\",\"cType\":\"i\"}", "UTF-8"));
        JsonObject theirs = backend("postrender?uId=" + other.id + "&data=" + URLEncoder.encode("{\"title\":\"theirs\",\"cType\":\"i\"}", "UTF-8"));
        // The user likes the other author's post by the exmpId returned from its postrender call,
        // giving one own post and one liked post.
        backend("api/ixnorix/like?uId=" + me.id + "&exId=" + theirs.get("exmpId").getAsString());
        Activity profile = openOwnProfile();
        profile.findViewById(R.id.btn_browse_content).performClick();
        Intent next = AppFlow.nextStarted(profile);
        assertEquals(UserProfileContentActivity.class.getName(), next.getComponent().getClassName());
        Activity content = AppFlow.open(next);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) ((ViewPager) content.findViewById(R.id.vp_viewpager)).getAdapter();
        // gridCount returns -1 while the page's view or adapter is missing, so the wait keeps
        // polling until the grid reports exactly one item.
        assertTrue(AppFlow.until(() -> gridCount(pages.getItem(0)) == 1));
        // Tab 1 holds the likes, which here is the single liked post.
        assertTrue(AppFlow.until(() -> gridCount(pages.getItem(1)) == 1));
    }

    /** D7: the followers and following panels of the own profile list the users (and the hashtags row). */
    @Test
    public void followersAndFollowingPanelsListUsers() throws Exception {
        SignedInUser me = signIn("popular");
        SignedInUser fan = SignedInUser.create("Fan Club");
        SignedInUser star = SignedInUser.create("Star Person");
        // The fan follows this user and this user follows the star, so each panel should list
        // exactly one person.
        backend("api/profileapi/followunfollowuser?uId=" + fan.id + "&anotherUid=" + me.id);
        backend("api/profileapi/followunfollowuser?uId=" + me.id + "&anotherUid=" + star.id);
        Activity profile = openOwnProfile();
        profile.findViewById(R.id.btn_followers).performClick();
        assertTrue(AppFlow.until(() -> listedNames(profile).equals(List.of(fan.user.getDisplayName()))));
        profile.findViewById(R.id.btn_following).performClick();
        // The following panel's first row is the hashtags row, ahead of the followed user.
        assertTrue(AppFlow.until(() -> listedNames(profile).equals(
                List.of(context.getString(R.string.hashtags_being_followed), star.user.getDisplayName()))));
    }

    /** D3: with a profile video, the video options view it (the viewer plays it) and remove it. */
    @Test
    public void profileVideoIsViewedThenRemoved() throws Exception {
        SignedInUser me = signIn("videographer");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String video = "https://cdn.app.example/profilevideo" + me.id + ".mp4";
        // Seeds a video path in the backend so the profile opens with a video already set.
        backend("api/profileapi/updatevideopath?uId=" + me.id + "&videoPath=" + URLEncoder.encode(video, "UTF-8"));
        Activity profile = openOwnProfile();
        String hasVideo = context.getString(R.string.icon_videocapture);
        // The video icon text turning into icon_videocapture shows the screen has loaded the
        // video.
        assertTrue(AppFlow.until(() -> hasVideo.equals(text(profile, R.id.tv_icon_profile_vid))));
        profile.findViewById(R.id.iv_video_profile).performClick();
        // Option 1 should start the viewer with the stored path in PROFILE_VIDEO_PATH.
        chooseOption(1);
        Intent view = AppFlow.nextStarted(profile);
        assertEquals(ProfileVideoViewingActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(video, view.getStringExtra("PROFILE_VIDEO_PATH"));
        AppFlow.open(view);
        profile.findViewById(R.id.iv_video_profile).performClick();
        // Option 2 removes the video; the backend path must then be empty and the icon must go
        // back to icon_plus_2.
        chooseOption(2);
        assertTrue(AppFlow.until(() -> !getVideoPath(me)));
        assertTrue(AppFlow.until(() -> context.getString(R.string.icon_plus_2).equals(text(profile, R.id.tv_icon_profile_vid))));
    }

    /** D3: "shoot" replaces the profile video: the recorder's file (the camera part) is uploaded and the backend's path changes. */
    @Test
    public void recordedVideoReplacesProfileVideo() throws Exception {
        SignedInUser me = signIn("rerecorder");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String old = "https://cdn.app.example/oldvideo" + me.id + ".mp4";
        backend("api/profileapi/updatevideopath?uId=" + me.id + "&videoPath=" + URLEncoder.encode(old, "UTF-8"));
        Activity profile = openOwnProfile();
        String hasVideo = context.getString(R.string.icon_videocapture);
        assertTrue(AppFlow.until(() -> hasVideo.equals(text(profile, R.id.tv_icon_profile_vid))));
        profile.findViewById(R.id.iv_video_profile).performClick();
        // Option 0 starts the recorder for a result, which the test answers with its own file.
        chooseOption(0);
        ShadowActivity.IntentForResult record = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(ProfileVideoRecordingActivity.class.getName(), record.intent.getComponent().getClassName());
        File recorded = new File(context.getCacheDir(), "profile_" + me.id + ".mp4");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            // 4096 zero bytes serve as the recorded file; its content is never checked.
            out.write(new byte[4096]);
        }
        // The recorded file's path goes back under VIDEO_PROFILE_PATH, as the profile screen reads
        // it.
        shadowOf(profile).receiveResult(record.intent, Activity.RESULT_OK, new Intent().putExtra("VIDEO_PROFILE_PATH", recorded.getPath()));
        // getVideoPath runs first, so videoPath is called only once vidPath holds a non-empty
        // string.
        assertTrue(AppFlow.until(() -> getVideoPath(me) && !old.equals(videoPath(me))));
    }

    private static String videoPath(SignedInUser me) {
        try {
            // Reads vidPath as a string, which throws if the field is missing or JSON null, so
            // callers check getVideoPath first.
            return backend("api/profileapi/getuserinfo?uId=" + me.id).get("vidPath").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the item at that position in the options list on screen. */
    private static void chooseOption(int position) {
        // Casts to the framework AlertDialog; the edit screen's picture dialog is cast to the
        // appcompat one instead.
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
    }

    /**
     * Despite its name, returns whether vidPath is present, not null and not empty.
     */
    private static boolean getVideoPath(SignedInUser me) {
        try {
            JsonElement path = backend("api/profileapi/getuserinfo?uId=" + me.id).get("vidPath");
            return path != null && !path.isJsonNull() && !path.getAsString().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Activity openOwnProfile() throws Exception {
        Activity profile = AppFlow.open(new Intent(context, ProfileActivity.class)
                .putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
        // Waits for the browse button to exist before tests look for other profile views.
        AppFlow.until(() -> profile.findViewById(R.id.btn_browse_content) != null);
        return profile;
    }

    private static int gridCount(Fragment page) {
        View view = page.getView();
        GridView grid = view == null ? null : view.findViewById(R.id.content_grid);
        // Returns -1 when the fragment has no view yet, the grid is missing or it has no adapter,
        // a value that never matches an expected count.
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /** The names shown in the followers/following panel's rows. */
    private static List<String> listedNames(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.users_recycler_view);
        List<String> names = new ArrayList<>();
        // Returns an empty list when the panel is not on screen, so a wait comparing names simply
        // keeps polling.
        if (list == null) return names;
        // Rows exist only after measure and layout, and only rows that fit within the 1920-pixel
        // height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_display_name)).getText().toString());
        }
        return names;
    }

    private Activity openOther(SignedInUser other) throws Exception {
        return AppFlow.open(new Intent(context, AnotherUserProfileViewActivity.class)
                .putExtra("pId", Integer.parseInt(other.id))
                .putExtra("uName", other.user.getDisplayName())
                .putExtra("FROM_SEARCH_USERS_FRAGMENT", true));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Gives null when the view is missing; callers put the literal first in equals, so null
        // reads as no match.
        return view == null ? null : view.getText().toString();
    }

    /** Calls the backend stand-in as a user's device would (e.g. a second user's follow). */
    private static JsonObject backend(String call) throws Exception {
        // Every call string already holds a query part, so the client marker is appended with '&';
        // the request is a POST with no body.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/" + call + "&client=Android").openConnection();
        c.setRequestMethod("POST");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Reads the whole response before parsing, and a failing HTTP status surfaces as an
            // IOException from getInputStream.
            in.transferTo(body);
        }
        // Parses the body as a single JSON object, the shape every caller reads fields from.
        return new Gson().fromJson(body.toString("UTF-8"), JsonObject.class);
    }
}
