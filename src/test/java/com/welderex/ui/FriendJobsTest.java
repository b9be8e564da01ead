/*
 * Robolectric tests drive the friend and group screens through real taps and then check the
 * outcome by querying the backend over HTTP. Each test signs a user in, creates any other users it
 * needs, and makes friendships or groups with direct backend calls before it opens a screen.
 * Screens load their data asynchronously, so tests open them with AppFlow.open and poll with
 * AppFlow.until. A RecyclerView gets a fixed layout pass before its rows are read or clicked.
 * Static helpers wrap the backend queries for friendships, groups and member counts. PhoneContacts
 * supplies two fixed phone contacts for the contacts tab.
 */
package com.welderex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.AddNewFriendActivity;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.ProfileActivity;
import com.welderex.AppFlow;
import com.welderex.CreateGroupActivity;
import com.welderex.GroupDetailsActivity;
import com.welderex.SignedInUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

    /**
     * The application context from Robolectric, used by every test for intents, strings and the
     * cache directory.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /** D10: "add friend" on another user's profile makes the friendship; tapping again removes it. */
    @Test
    public void addFriendThenUnfriend() throws Exception {
        // Only me is signed in; other exists on the backend so that its profile can be opened by
        // id.
        SignedInUser me = signIn("befriender");
        SignedInUser other = SignedInUser.create("buddy");
        // pId is an int extra, so the string id is parsed; a non-numeric id would throw
        // NumberFormatException here.
        Activity page = AppFlow.open(new Intent(context, AnotherUserProfileViewActivity.class)
                .putExtra("pId", Integer.parseInt(other.id)).putExtra("uName", other.user.getDisplayName()));
        // Once the follower count is filled, the profile data has loaded and the add-friend button
        // shows the current state before it is tapped.
        AppFlow.until(() -> !"".equals(text(page.findViewById(R.id.text_num_followers))));
        page.findViewById(R.id.add_friend).performClick();
        String unfriend = context.getString(R.string.unfriend);
        // The label switching to the unfriend string is the screen's sign that the request went
        // through; the backend is then asked directly.
        assertTrue(AppFlow.until(() -> unfriend.equals(text(page.findViewById(R.id.add_friend)))));
        assertEquals(1, friendships(me, other));
        // Another user's profile, opened on top, leaves this page's friendship as it was.
        SignedInUser stranger = SignedInUser.create("passerby");
        // The second profile opens while the first Activity object is still held, so the later tap
        // and label check still act on the first page.
        Activity second = AppFlow.open(new Intent(context, AnotherUserProfileViewActivity.class)
                .putExtra("pId", Integer.parseInt(stranger.id)).putExtra("uName", stranger.user.getDisplayName()));
        assertTrue(AppFlow.until(() -> !"".equals(text(second.findViewById(R.id.text_num_followers)))));
        // A second tap on the first page's button toggles the same pair back, so the count of 0
        // shows the profile opened on top did not change whom the first page targets.
        page.findViewById(R.id.add_friend).performClick();
        String add = context.getString(R.string.add_friend);
        assertTrue(AppFlow.until(() -> add.equals(text(page.findViewById(R.id.add_friend)))));
        assertEquals(0, friendships(me, other));
    }

    /** D12: a group is created from the selected friends and the name typed. */
    @Test
    public void createGroupOfSelectedFriend() throws Exception {
        SignedInUser me = signIn("grouper");
        SignedInUser friend = SignedInUser.create("pal");
        // Creating a channel makes the two users friends, so the create-group list has exactly one
        // row to pick.
        backend("api/channelApi/createchannel?uId=" + me.id + "&friendId=" + friend.id);
        Activity create = AppFlow.open(new Intent(context, CreateGroupActivity.class));
        RecyclerView list = create.findViewById(R.id.cardList);
        // until returns false on timeout, so the assertion fails if the adapter never shows
        // exactly one friend.
        assertTrue(AppFlow.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        // The list has no child views to click until it is measured and laid out; without this,
        // getChildAt(0) would be null.
        layout(list);
        list.getChildAt(0).performClick();
        ((TextView) create.findViewById(R.id.group_name_txt)).setText("Welders");
        create.findViewById(R.id.create_group_button).performClick();
        // The activity finishing is taken as the end of creation, after which the groups are read
        // back from the backend.
        assertTrue(AppFlow.until(create::isFinishing));
        JsonArray groups = groups(me);
        assertEquals(1, groups.size());
        assertEquals("Welders", groups.get(0).getAsJsonObject().get("name").getAsString());
        // The creator is expected to be the group's admin, as reported by the adm flag.
        assertTrue(groups.get(0).getAsJsonObject().get("adm").getAsBoolean());
    }

    /** D12 rule: a group needs at least one friend; without one nothing is created. */
    @Test
    public void groupWithoutFriendIsRefused() throws Exception {
        SignedInUser me = signIn("loner");
        Activity create = AppFlow.open(new Intent(context, CreateGroupActivity.class));
        ((TextView) create.findViewById(R.id.group_name_txt)).setText("Solo");
        create.findViewById(R.id.create_group_button).performClick();
        // The refusal is checked right after the click with no wait, so it must happen before any
        // request is made.
        assertEquals(context.getString(R.string.groupMinimumFriendError), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, groups(me).size());
    }

    /** D12: the group screen lists the members, removes one, and deletes the group. */
    @Test
    public void groupDetailsRemoveMemberAndDeleteGroup() throws Exception {
        SignedInUser me = signIn("admin");
        SignedInUser friend = SignedInUser.create("member");
        // The channel id returned in msg is what creategroup takes in channelIds to place the
        // friend in the group.
        String channel = backend("api/channelApi/createchannel?uId=" + me.id + "&friendId=" + friend.id).get("msg").getAsString();
        backend("api/channelApi/creategroup?uId=" + me.id + "&channelIds=" + channel + "&groupName=Crew");
        JsonObject group = groups(me).get(0).getAsJsonObject();
        Activity details = openGroup(group);
        assertEquals("Crew", text(details.findViewById(R.id.group_name)));
        RecyclerView members = details.findViewById(R.id.user_list);
        // Two rows are expected: the admin and the friend.
        assertTrue(AppFlow.until(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2));
        layout(members);
        // Row order is not fixed, so the friend's row is found by its displayed name: row 0 if the
        // name matches there, otherwise row 1.
        int row = friend.user.getDisplayName().equals(text(members.getChildAt(0).findViewById(R.id.tvprofName))) ? 0 : 1;
        members.getChildAt(row).findViewById(R.id.delete_user).performClick();
        // Removal asks for confirmation in a dialog, and only its positive button goes ahead.
        confirm();
        // The count drops from 2 to 1 once the friend is removed.
        assertTrue(AppFlow.until(() -> memberCount(me, group) == 1));
        details.findViewById(R.id.group_delete).performClick();
        confirm();
        assertTrue(AppFlow.until(() -> groups(me).size() == 0));
    }

    /** D12: "add friends" on the group screen adds a selected friend to the group. */
    @Test
    public void addFriendToGroup() throws Exception {
        SignedInUser me = signIn("host");
        SignedInUser friend = SignedInUser.create("newcomer");
        backend("api/channelApi/createchannel?uId=" + me.id + "&friendId=" + friend.id);
        // The group is created with an empty channelIds, so it starts with the admin alone; a
        // member count of 2 later means the friend was added.
        backend("api/channelApi/creategroup?uId=" + me.id + "&channelIds=&groupName=Club");
        JsonObject group = groups(me).get(0).getAsJsonObject();
        Activity details = openGroup(group);
        // Waits for the member list to load before the add button is tapped; the result of the
        // wait is not asserted.
        AppFlow.until(() -> ((RecyclerView) details.findViewById(R.id.user_list)).getAdapter() != null);
        details.findViewById(R.id.btn_add_friends_in_group).performClick();
        // The screen that the add button started is opened from its recorded intent.
        Activity pick = AppFlow.open(AppFlow.nextStarted(details));
        RecyclerView list = pick.findViewById(R.id.cardList);
        // The friend's row is located by name rather than by position.
        assertTrue(AppFlow.until(() -> rowNamed(list, friend.user.getDisplayName()) != null));
        rowNamed(list, friend.user.getDisplayName()).performClick();
        pick.findViewById(R.id.create_group_button).performClick();
        assertTrue(AppFlow.until(() -> memberCount(me, group) == 2));
    }

    /** D12: a picture picked for the group goes through the crop screen and is uploaded as the group's picture. */
    @Test
    public void groupPictureIsCroppedAndUploaded() throws Exception {
        SignedInUser me = signIn("decorator");
        backend("api/channelApi/creategroup?uId=" + me.id + "&channelIds=&groupName=Painters");
        Activity details = openGroup(groups(me).get(0).getAsJsonObject());
        // A 64x48 PNG in the cache directory serves as the picked picture.
        File photo = new File(context.getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        details.findViewById(R.id.group_image).performClick();
        // The picker's result is delivered as a file Uri, and the group screen answers it by
        // starting the crop screen for a result.
        answer(details, new Intent().setData(Uri.fromFile(photo)));
        // peek leaves the crop request on the queue, so the later answer call can still take it
        // with getNextStartedActivityForResult.
        ShadowActivity.IntentForResult crop = shadowOf(details).peekNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The crop screen's buttons are reached by position: the content root's first child, then
        // its second child, which is the button row.
        LinearLayout buttons = (LinearLayout) ((LinearLayout) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The second button in that row is tapped, and its result intent is then handed back to
        // the group screen.
        buttons.getChildAt(1).performClick();
        answer(details, shadowOf(cropper).getResultIntent());
        // The started-service queue of the application should now hold UploadService, started by
        // the group screen.
        Intent upload = shadowOf((Application) context).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric records started services without running them, so the upload runs here by
        // hand.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // A non-empty img on the group shows that the upload reached the backend.
        assertTrue(AppFlow.until(() -> !groups(me).get(0).getAsJsonObject().get("img").getAsString().isEmpty()));
    }

    /** The group screen, opened as the friends list opens it for a group row built from the backend's reply. */
    private Activity openGroup(JsonObject group) throws Exception {
        // Fills the ThumbnailItem fields a group row carries: name, image URL, admin flag through
        // setDw, and channel id.
        ThumbnailItem item = new ThumbnailItem();
        item.setName(group.get("name").getAsString());
        item.setImageUrl(group.get("img").getAsString());
        item.setDw(group.get("adm").getAsBoolean());
        item.setChannelId(group.get("id").getAsString());
        Bundle data = new Bundle();
        data.putSerializable("thumbDTO", item);
        return AppFlow.open(new Intent(context, GroupDetailsActivity.class).putExtra("data", data));
    }

    /** Returns RESULT_OK with the data to the activity the screen started for a result. */
    private static void answer(Activity activity, Intent data) {
        // Takes the pending request rather than peeking it, so the next call sees the one after;
        // if the screen started nothing for a result, started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result is matched to the request by its intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        // Waits until the screen reacts by starting another screen for a result or a service,
        // which is what both callers check next; a timeout is not asserted here.
        AppFlow.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                || shadowOf((Application) activity.getApplicationContext()).peekNextStartedService() != null);
    }

    /** D11: "find friends" on the own profile, contacts tab: a phone contact is invited by SMS. */
    @Test
    public void inviteContactBySms() throws Exception {
        // Signs in, grants the contacts permission and registers PhoneContacts, so the tab shows
        // exactly its two rows.
        Activity friends = openContacts("inviter");
        ListView contacts = friends.findViewById(R.id.contacts_list);
        assertTrue(AppFlow.until(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
        // The adapter's view for row 0, Ann Smith with 5550101, is built directly, without laying
        // out the list.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.btn_invite).performClick();
        Intent sms = AppFlow.nextStarted(friends);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number from the first contact becomes the smsto URI.
        assertEquals("smsto:5550101", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://invite.example/app"));
    }

    /** D11: the contacts tab's search icon loads the contacts again without repeating them; typing filters them. */
    @Test
    public void contactsReloadAndFilter() throws Exception {
        Activity friends = openContacts("filterer");
        ListView contacts = friends.findViewById(R.id.contacts_list);
        assertTrue(AppFlow.until(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
        // The first adapter is kept to tell a reload apart, since the search icon is expected to
        // replace it.
        Object first = contacts.getAdapter();
        friends.findViewById(R.id.btn_search_contacts).performClick();
        assertTrue(AppFlow.until(() -> contacts.getAdapter() != first));
        // There are still two rows after the reload, so the contacts were not appended a second
        // time.
        assertEquals(2, contacts.getAdapter().getCount());
        ((TextView) friends.findViewById(R.id.editText2)).setText("bo");
        // Checked without waiting, so the filter must apply as the text changes; bo matches Bob
        // Jones alone.
        assertEquals(1, contacts.getAdapter().getCount());
    }

    /** D11: the add-friend tab lists the user a search finds; a second search that finds none says so. */
    @Test
    public void addFriendSearchListsUserThenNotFound() throws Exception {
        signIn("seeker");
        // A suffix below one million keeps the name distinct between runs, for example
        // found482113.
        String name = "found" + System.nanoTime() % 1000000;
        SignedInUser.create(name);
        // Tab 1 of the pager; the tab's root is the parent of its search bar, so lookups stay
        // inside that tab.
        View tab = (View) openFriends(1).findViewById(R.id.rl_friend_search).getParent();
        RecyclerView results = tab.findViewById(R.id.recycler_view_freinds_list);
        // search waits for the button to be enabled, so the second search below does not start
        // while the first is still running.
        search(tab, name);
        assertTrue(AppFlow.until(() -> results.isShown() && results.getAdapter() != null && results.getAdapter().getItemCount() == 1));
        // The nobody prefix gives a name that no user has, so the negative message is shown and
        // echoes the query.
        search(tab, "nobody" + name);
        assertTrue(AppFlow.until(() -> tab.findViewById(R.id.tv_negative_msg).isShown()));
        assertTrue(text(tab.findViewById(R.id.tv_negative_msg)).contains("nobody" + name));
    }

    /** The friends tab: part of one friend's name, typed into the search field beside SEARCH, lists that friend alone. */
    @Test
    public void friendsTabFiltersByTypedName() throws Exception {
        SignedInUser me = signIn("sorter");
        // The suffixes keep these names apart from other tests' users; nabe is a substring of the
        // Annabel name only.
        String ann = "Annabel" + System.nanoTime() % 100000, rob = "Robert" + System.nanoTime() % 100000;
        for (String name : new String[] {ann, rob}) {
            // Each user is created and befriended in one step by creating a channel.
            backend("api/channelApi/createchannel?uId=" + me.id + "&friendId=" + SignedInUser.create(name).id);
        }
        // Tab 0 is the friends tab; its root is the parent of its search bar.
        View tab = (View) openFriends(0).findViewById(R.id.rl_post_event_search).getParent();
        RecyclerView list = tab.findViewById(R.id.cardList);
        assertTrue(AppFlow.until(() -> rowNamed(list, ann) != null && rowNamed(list, rob) != null));
        View field = tab.findViewById(R.id.til_friend_search);
        // Compares the measured widths: the field must be wider than the SEARCH button.
        assertTrue("the field has room beside SEARCH", field.getWidth() > tab.findViewById(R.id.btn_search).getWidth());
        ((TextView) tab.findViewById(R.id.text_post_event_search)).setText("nabe");
        // Checked without waiting, so the friends filter must apply as the text changes.
        assertTrue(rowNamed(list, ann) != null);
        assertEquals(null, rowNamed(list, rob));
    }

    /** Types the text into the tab's search box and taps its search button, once the last search is done. */
    private static void search(View tab, String text) {
        // Waits for the previous search to re-enable the button; the result of the wait is not
        // asserted.
        AppFlow.until(() -> tab.findViewById(R.id.btn_search).isEnabled());
        ((TextView) tab.findViewById(R.id.text_post_event_search)).setText(text);
        tab.findViewById(R.id.btn_search).performClick();
    }

    /** The contacts tab of the friends screen, with the phone's contacts readable. */
    private Activity openContacts(String name) throws Exception {
        signIn(name);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The provider is registered before the friends screen opens, so the contacts tab queries
        // PhoneContacts.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneContacts());
        // Index 2 of the pager is the contacts tab.
        return openFriends(2);
    }

    /** The friends screen as "find friends" on the own profile opens it, on the given tab. */
    private Activity openFriends(int tab) throws Exception {
        Activity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        // btnAddFriends is polled in case the profile adds it after opening.
        AppFlow.until(() -> profile.findViewById(R.id.btnAddFriends) != null);
        profile.findViewById(R.id.btnAddFriends).performClick();
        Intent next = AppFlow.nextStarted(profile);
        // The started intent must be AddNewFriendActivity before it is opened.
        assertEquals(AddNewFriendActivity.class.getName(), next.getComponent().getClassName());
        Activity friends = AppFlow.open(next);
        ((ViewPager) friends.findViewById(R.id.vp_viewpager)).setCurrentItem(tab);
        return friends;
    }

    /** The phone's contacts: two people with one number each. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order, so every query returns the same two
         * rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            rows.addRow(new Object[] {"1", "Ann Smith", "5550101"});
            rows.addRow(new Object[] {"2", "Bob Jones", "5550102"});
            return rows;
        }
        /**
         * Only query is used; the other operations do nothing and report no result.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private SignedInUser signIn(String name) throws Exception {
        // Logs in before AppFlow.start, so the flow starts with this user already signed in.
        SignedInUser user = SignedInUser.login(context, name);
        AppFlow.start();
        return user;
    }

    /** The row of the list that shows that name, or null. */
    private static View rowNamed(RecyclerView list, String name) {
        // With no adapter there are no rows yet, so a caller polling with until simply gets null.
        if (list.getAdapter() == null) return null;
        // A layout pass on each call brings the current rows in as child views.
        layout(list);
        // Only rows laid out within the 1080x1920 area become children, so a row further down
        // would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i).findViewById(R.id.tvprofName)))) return list.getChildAt(i);
        }
        return null;
    }

    private static void layout(View view) {
        // Measures at exactly 1080 by 1920 pixels and lays out at the origin, so a RecyclerView
        // creates child views for its visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(View view) {
        // Returns null for a missing view; any other view must be a TextView, or the cast throws.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static int friendships(SignedInUser me, SignedInUser other) throws Exception {
        // The friendship count is the size of thumbnailContainer in the reply: 1 after adding, 0
        // after unfriending.
        return backend("api/channelApi/getfriendship?uId=" + me.id + "&friendId=" + other.id).getAsJsonArray("thumbnailContainer").size();
    }

    private static JsonArray groups(SignedInUser me) {
        try {
            // msg holds the group list as a JSON string, which is parsed again into an array whose
            // entries have name, img, adm and id.
            return new Gson().fromJson(backend("api/channelApi/getgroups?uId=" + me.id).get("msg").getAsString(), JsonArray.class);
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the method can be called inside until
            // lambdas.
            throw new AssertionError(e);
        }
    }

    private static int memberCount(SignedInUser me, JsonObject group) {
        try {
            // The reply nests JSON in strings: msg holds an object, and that object's dataList
            // holds the array of members.
            JsonObject users = new Gson().fromJson(backend("api/channelApi/getgroupusers?uId=" + me.id + "&groupId="
                    + group.get("id").getAsString()).get("msg").getAsString(), JsonObject.class);
            return new Gson().fromJson(users.get("dataList").getAsString(), JsonArray.class).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the backend stand-in as a user's device would. */
    private static JsonObject backend(String call) throws Exception {
        // &client=Android is appended, so every call passed in must already carry a query string
        // after a question mark.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/" + call + "&client=Android").openConnection();
        // Sent as POST with no body; the parameters travel in the query.
        c.setRequestMethod("POST");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws IOException on an error status, which fails the test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        // The reply is decoded as UTF-8 and must be a JSON object.
        return new Gson().fromJson(body.toString("UTF-8"), JsonObject.class);
    }
}
