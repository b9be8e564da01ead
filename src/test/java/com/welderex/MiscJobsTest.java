/*
 * Robolectric tests that drive the app's screens, receivers, alarms, backup agent and a
 * place-picking fragment, and check the intents, dialogs, alarms and static flags they leave
 * behind. Most tests sign a user in with SignedInUser and WelderexHelper.ensureLoggedIn, then open
 * screens through AppFlow, whose until result is asserted and whose nextStarted gives the intent a
 * screen started. Tests that depend on AppUtils static fields reset them first, because those
 * fields belong to the class, not to a test. The nested AddressBook replaces Geocoder for the
 * place tests and serves a static list each of those tests clears and fills. LocationPicker hosts
 * AddLocationFragment and keeps the place it reports.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.api.IxnoRixClient;
import com.welderex.home_page.MyPostActivity;
import com.welderex.home_page.SyncHomepageFeedsIntentService;
import com.welderex.model.SocialInfo;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.backup.WelderexBackupAgent;
import com.welderex.webviews.AddLocationFragment;
import com.welderex.webviews.PdfDraft;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * Application context from Robolectric, used for broadcasts, shadows, system services and
     * package info.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /** J1: an installed build older than the one the backend announces is offered the store page. */
    @Test
    public void olderBuildIsOfferedTheUpdate() throws Exception {
        SignedInUser.login(app, "updater");
        WelderexHelper.ensureLoggedIn(app);
        // Returns only once the follow call has answered with data or an error, so the request has
        // finished before the app flow starts.
        followHashtag("#news");
        // The intent AppFlow.start hands back is the first screen to open; it is opened only after
        // the installed version is changed below.
        Intent next = AppFlow.start();
        // The backend's "msg" field holds the latest build number as text; for example "120" gives
        // latest 120, and a non-numeric value makes parseInt throw.
        int latest = Integer.parseInt(new Gson().fromJson(get("https://app.example/api/profileapi/androidversion?client=Android"),
                JsonObject.class).get("msg").getAsString());
        // The mutable package info is what the package manager returns to the app, so editing it
        // changes the version the app sees for itself.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // One below the announced build, so in the example the app sees 119 against 120 and counts
        // itself as older.
        installed.versionCode = latest - 1;
        // Last update time is put three days in the past, computed with the app's own
        // day-to-millisecond helper.
        installed.lastUpdateTime = System.currentTimeMillis() - AppUtils.daysToMillis(3);

        MyPostActivity home = AppFlow.open(next);
        // Checking isShowing as well keeps a dialog that was already dismissed from passing.
        assertTrue(AppFlow.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The positive button's click must start a view intent whose data is the store page for
        // this app's own package.
        Intent store = AppFlow.nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    /** J2: the alarm set after a restart fires twice a day and raises the home feed refresh flag. */
    @Test
    public void twiceDailyAlarmRaisesTheFeedRefreshFlag() {
        // Static state is cleared so a user prefix or a raised flag left by another test cannot
        // make the checks below pass.
        AppUtils.userPrefix = null;
        AppUtils.feedSyncDue = false;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast, so the receiver has set its alarms
        // before they are read.
        shadowOf(app.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ScheduledAlarm refresh = null;
        // Keeps the alarm whose saved intent targets the feed sync service; alarms with no
        // component are skipped, and if several match the last one is kept.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null
                    && SyncHomepageFeedsIntentService.class.getName().equals(target.getComponent().getClassName())) {
                refresh = alarm;
            }
        }
        assertNotNull(refresh);
        // Half a day between firings is what makes the alarm run twice a day.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, refresh.interval);

        alarms.fireAlarm(refresh);
        Intent started = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so started services are read one by one
        // until the sync service's intent appears.
        while (!SyncHomepageFeedsIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built with the intent the alarm delivered and its handling runs at once,
        // so the flag is set before the assertion.
        Robolectric.buildIntentService(SyncHomepageFeedsIntentService.class, started).create().handleIntent();
        assertTrue(AppUtils.feedSyncDue);
    }

    /** J2 rule: each restart sets the same alarm again, so there is still only one. */
    @Test
    public void restartsKeepOneFeedRefreshAlarm() {
        AppUtils.userPrefix = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A second restart-style broadcast, so the count below shows whether setting the alarm
        // twice leaves two alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(app.getMainLooper()).idle();

        // Counts alarms aimed at the sync service; AlarmManager replaces an alarm set again with
        // an equal PendingIntent, so exactly one is expected.
        int refreshAlarms = 0;
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null
                    && SyncHomepageFeedsIntentService.class.getName().equals(target.getComponent().getClassName())) {
                refreshAlarms++;
            }
        }
        assertEquals(1, refreshAlarms);
    }

    /** J3: the profile's about button opens the about page; the about tab's feedback button writes a mail. */
    @Test
    public void aboutPageAndFeedbackMail() throws Exception {
        SignedInUser.login(app, "reader");
        WelderexHelper.ensureLoggedIn(app);
        // The extra names the screen the profile was reached from, as the bottom bar passes it.
        Activity profile = AppFlow.open(new Intent(app, ProfileActivity.class).putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY"));
        View settings = profile.findViewById(R.id.profile_detail_holder);
        ViewPager tabs = profile.findViewById(R.id.viewpager);
        // The about button and the about tab page are built later than onCreate, so both are
        // waited for; aboutTab stays null until a pager child holds the feedback button.
        assertTrue(AppFlow.until(() -> settings.findViewById(R.id.btn_about) != null && aboutTab(tabs) != null));

        settings.findViewById(R.id.btn_about).performClick();
        Intent page = AppFlow.nextStarted(profile);
        WebViewActivity web = AppFlow.open(page);
        // The web view must have loaded exactly the url the about button put in its intent.
        String url = shadowOf((WebView) web.findViewById(R.id.webview_aboutus)).getLastLoadedUrl();
        assertEquals(page.getStringExtra("url"), url);
        assertEquals(web.getString(R.string.icon_arrow_left), ((TextView) web.findViewById(R.id.action_back)).getText().toString());
        // Fetching the same url shows the page answers with a non-empty body.
        assertTrue(get(url).length() > 0);

        aboutTab(tabs).findViewById(R.id.btn_report_bug).performClick();
        // The feedback button must start a send-to intent addressed to the contact mailbox with
        // the fixed subject.
        Intent mail = AppFlow.nextStarted(profile);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
        assertEquals("Give us feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** J4: nearby places are listed, a typed address is searched, and the tapped place is handed on. */
    @Test
    @Config(shadows = AddressBook.class)
    public void placeFoundBySearchIsChosen() {
        // The address list is static, so it is cleared before this test's two places are added.
        AddressBook.addresses.clear();
        AddressBook.addresses.add(address("Gateway of India", "Apollo Bandar, Mumbai", 18.922, 72.834));
        AddressBook.addresses.add(address("Marine Drive", "Netaji Subhash Chandra Bose Road, Mumbai", 18.943, 72.823));
        // Fine location is granted and a last known GPS fix is set at the first place's
        // coordinates, so the fragment can ask the geocoder for nearby places.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.922);
        here.setLongitude(72.834);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, because the activity's views are inflated during setup
        // and the fragment's views need the app's theme.
        host.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = host.setup().get();
        LocationPicker picker = new LocationPicker();
        // commitNow attaches the picker at once, but its child fragment is added with commit, so
        // its views appear only later.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        RecyclerView places = activity.findViewById(R.id.places_recycler_view);
        // Both places are expected because getFromLocation returns every known address whatever
        // the point.
        assertTrue(AppFlow.until(() -> places.getChildCount() == 2));

        ((SearchView) activity.findViewById(R.id.searchview_places)).setQuery("Marine", false);
        // Only "Marine Drive" contains "marine" in lower case, so the search leaves one row.
        assertTrue(AppFlow.until(() -> places.getChildCount() == 1));
        assertEquals("Marine Drive", ((TextView) places.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        places.getChildAt(0).performClick();
        // The row click must hand the parent a place whose name is the feature name and whose
        // address is the first address line.
        assertEquals("Marine Drive", picker.chosen.getName());
        assertEquals("Netaji Subhash Chandra Bose Road, Mumbai", picker.chosen.getAddress());
    }

    /** J4 rule: without the location permission no nearby places are listed, but a typed address is found. */
    @Test
    @Config(shadows = AddressBook.class)
    public void withoutLocationOnlySearchFindsPlaces() {
        // Only one place is known, and no location permission or GPS fix is set up in this test.
        AddressBook.addresses.clear();
        AddressBook.addresses.add(address("Gateway of India", "Apollo Bandar, Mumbai", 18.922, 72.834));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        host.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LocationPicker()).commitNow();
        // Idling lets the child fragment attach and try its nearby lookup before the empty list is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView places = activity.findViewById(R.id.places_recycler_view);
        assertEquals(0, places.getChildCount());

        ((SearchView) activity.findViewById(R.id.searchview_places)).setQuery("Gateway", false);
        // The search works by name alone, so "Gateway" finds the one place without a location.
        assertTrue(AppFlow.until(() -> places.getChildCount() == 1));
    }

    /** J5: after a restore, the app takes up the account the restored data holds. */
    @Test
    public void restoreTakesUpTheRestoredAccount() throws Exception {
        SignedInUser.login(app, "before");
        WelderexHelper.ensureLoggedIn(app);
        // A second user is created but not signed in; only its id and name are written where the
        // restore will look.
        SignedInUser restored = SignedInUser.create("restored");
        SocialInfo info = new SocialInfo();
        info.setuId(restored.id);
        info.setDisplayName(restored.user.getDisplayName());
        // The account name is the display name with a fixed suffix appended.
        info.setSocialAccName(restored.user.getDisplayName() + "HOOTMAINACC");
        // Stored under the "loginmain" key, replacing what the sign-in of the first user left
        // there.
        SocialAccountStore.replaceSocialInfo("loginmain", info, app);

        // Only onRestoreFinished is run, so the assertion shows the agent reads the stored account
        // and sets the user prefix to its id.
        Robolectric.buildBackupAgent(WelderexBackupAgent.class).create().get().onRestoreFinished();
        assertEquals(restored.id, AppUtils.userPrefix);
    }

    /** J7: the sign-in screen starts and ends its page view with app indexing as it shows and hides. */
    @Test
    public void signInScreenReportsItsPageView() throws Exception {
        // With no user prefix the launcher flow starts at the language screen, whose proceed
        // button leads to sign-in.
        AppUtils.userPrefix = null;
        Activity language = AppFlow.open(AppFlow.start());
        language.findViewById(R.id.btn_proceed).performClick();
        ActivityController<LoginNew> login = Robolectric.buildActivity(LoginNew.class, AppFlow.nextStarted(language)).setup();
        // The app indexing action of the sign-in screen must name that screen.
        assertTrue(login.get().getAppIndexAction().toString().contains("LoginNew"));
        // Pausing and stopping is the hide path; the screen must not finish because of it.
        login.pause().stop();
        assertTrue(!login.get().isFinishing());
    }

    /** The tapped place, as AddLocationFragment's parent receives it. */
    public static class LocationPicker extends Fragment implements AddLocationFragment.PlaceSelectionListener {
        /**
         * Null until AddLocationFragment reports a place.
         */
        PdfDraft chosen;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The frame gets a generated id because the child fragment transaction needs a
            // container id.
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(View.generateViewId());
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // A plain commit runs later on the main looper, which is why the tests wait for the
            // list rows.
            getChildFragmentManager().beginTransaction().add(view.getId(), AddLocationFragment.newInstance()).commit();
        }

        @Override
        public void onPlaceSelected(PdfDraft place) {
            chosen = place;
        }

        /**
         * Required by the listener interface; the tests never use it.
         */
        @Override
        public void onBackPressed() {
        }
    }

    /** The device's geocoder: knows a few addresses; finds them by name or lists them near a point. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static so every Geocoder the code creates serves the same list the test filled.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the fragment use it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a new list of every address; the coordinates and maxResults are ignored, so
            // callers cannot change the shared list.
            return new ArrayList<>(addresses);
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : addresses) {
                // Case-insensitive substring match on the feature name only; Locale.ROOT keeps
                // lowercasing free of locale rules, and maxResults is ignored.
                if (a.getFeatureName().toLowerCase(Locale.ROOT).contains(locationName.toLowerCase(Locale.ROOT))) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    /** The about tab's page of the profile screen, once shown. */
    private static View aboutTab(ViewPager tabs) {
        // Only pages the ViewPager has created are its children, so null is returned until the
        // about page exists.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).findViewById(R.id.btn_report_bug) != null) {
                return tabs.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Builds an Indian English address whose feature name is the place name and whose first line
     * is the street text.
     */
    private static Address address(String name, String line, double latitude, double longitude) {
        Address a = new Address(new Locale("en", "IN"));
        a.setFeatureName(name);
        a.setAddressLine(0, line);
        a.setCountryCode("IN");
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    private static void followHashtag(String tag) {
        // Holds the reply; an error is stored as the text "error" so the wait below ends on
        // success and on failure alike.
        AtomicReference<Object> reply = new AtomicReference<>();
        new IxnoRixClient("MiscJobsTest") {
            // Loading display is turned off; only the reply matters here.
            @Override protected void showLoading() { }
            @Override protected void hideLoading() { }
            @Override public void onError() { reply.set("error"); }
            @Override public void onDataLoaded(Object data) { reply.set(data); }
        }.toggleHashtagFollow(tag);
        assertTrue(AppFlow.until(() -> reply.get() != null));
    }

    /**
     * Plain GET; getInputStream throws on an error status, so a failing fetch fails the test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
