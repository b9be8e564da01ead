/*
 * Robolectric tests that walk the template screens end to end against the backend the app calls: a
 * template is fetched with the app's own EventApi, then opened in TemplateDetailActivity, replied
 * to through the creator and poster, uploaded, and looked up among its contributors; a last test
 * picks a default template in the profile settings dialog. Asynchronous results are collected
 * through one-element arrays written by callbacks and polled with AppFlow.until. Each test logs in
 * a fresh user first, and the template() helper needs that login before it runs.
 */
package com.welderex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.live.hootout.R;
import com.welderex.AppFlow;
import com.welderex.CreatorActivity;
import com.welderex.PosterActivity;
import com.welderex.SignedInUser;
import com.welderex.api.EventApi;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.service.UploadImageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest {

    /**
     * Event data ids that template() fetches from the backend; the first test uses the trending
     * one, the search-page hint test the question one.
     */
    private static final long QUESTION_TEMPLATE = 5704393160656143L;
    private static final long TRENDING_TEMPLATE = 5704393160656200L;

    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * F1, F2: reply on a template that is not a video template opens the creator with it applied;
     * the post made there shows among the template's contributors, with the template's hashtags.
     */
    @Test
    public void postMadeWithTemplateShowsAmongItsContributors() throws Exception {
        SignedInUser.login(context, "contributor");
        // Fetched rather than built by hand so the extras below carry the same fields the app
        // sees.
        EventsDataDTO template = template(TRENDING_TEMPLATE);
        // As SearchEventsFragment.openTemplateScreen opens a template.
        Intent intent = new Intent(context, TemplateDetailActivity.class);
        intent.putExtra("TEMPLATEVIDURL", template.getContentId());
        intent.putExtra("TEMPLATEIMGURL", template.getPath());
        intent.putExtra("eventDetailsDTO", template);
        TemplateDetailActivity detail = AppFlow.open(intent);
        assertEquals(template.getEventTags(), ((android.widget.TextView) detail.findViewById(R.id.tv_template_hashtag)).getText().toString());
        detail.findViewById(R.id.btn_reply).performClick();
        Intent start = AppFlow.nextStarted(detail);
        assertEquals(CreatorActivity.class.getName(), start.getComponent().getClassName());
        // Reply finishes the detail screen as it starts the creator, so the creator becomes the
        // screen that replies return to.
        assertTrue(detail.isFinishing());
        // Granted before the creator is created, so it opens its camera and recording directly.
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        CreatorActivity creator = AppFlow.open(start);
        creator.findViewById(R.id.button_open_text).performClick();
        assertTrue(AppFlow.until(() -> CreatorActivity.cameraController.getTextFragment() != null
                && CreatorActivity.cameraController.getTextFragment().getView() != null));
        // Typing into the text fragment's editor gives the creation content; Done then starts the
        // poster screen.
        CreatorActivity.cameraController.getTextFragment().getTextEditor().getInputView().setText("Sunset at the pier");
        CreatorActivity.cameraController.getDoneButton().performClick();
        PosterActivity poster = AppFlow.open(AppFlow.nextStarted(creator));
        assertTrue(AppFlow.until(() -> poster.findViewById(R.id.btn_post) != null));
        poster.findViewById(R.id.btn_post).performClick();
        // Posting leads back through the creator, which starts its next screen; that screen is
        // opened so the flow completes.
        AppFlow.open(AppFlow.nextStarted(creator));
        // Robolectric only records started services, so the upload service is built and its start
        // command run by hand (flags 0, start id 1).
        Intent service = shadowOf((Application) context).getNextStartedService();
        Robolectric.buildService(UploadImageService.class, service).create().startCommand(0, 1);
        // A one-element array, because the lambda below can't assign a local variable but can
        // write into an array it captures.
        com.welderex.feed2.ThumbnailItem[] mine = new com.welderex.feed2.ThumbnailItem[1];
        // posted() returns null until the backend lists the upload, so the query is repeated on
        // each poll.
        assertTrue(AppFlow.until(() -> (mine[0] = new SharedPrefsWait().posted(template)) != null));
        assertEquals("#trending,#camera", mine[0].getHashtags()); // the template's tags "trending,camera"

        // The template's contributors, as the detail screen's contributors button opens them.
        TemplateDetailActivity again = AppFlow.open(intent);
        again.findViewById(R.id.btn_gotocontributers).performClick();
        Intent next = AppFlow.nextStarted(again);
        assertEquals(TemplateContributorsActivity.class.getName(), next.getComponent().getClassName());
        TemplateContributorsActivity contributors = AppFlow.open(next);
        RecyclerView grid = contributors.findViewById(R.id.rv_template_contributors);
        // The contributor grid names each thumbnail's transition after the mainContentView string
        // plus the post's eid, so this string picks out the user's own post.
        String cell = context.getString(R.string.mainContentView) + mine[0].getEid();
        assertTrue(AppFlow.until(() -> {
            // Measured and laid out on every poll so the RecyclerView binds rows for adapter data
            // that has arrived; only rows that fit in 1080 by 1920 become children and get
            // checked.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View thumb = grid.getChildAt(i).findViewById(R.id.sdrawee_contributor_thumbnail);
                if (cell.equals(thumb.getTransitionName())) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** Rule of F1: contributors opened from the search templates page only hint at the template icon. */
    @Test
    public void contributorsFromSearchPageOnlyHint() throws Exception {
        SignedInUser.login(context, "browser");
        EventsDataDTO template = template(QUESTION_TEMPLATE);
        // As SearchEventsFragment.openContributors opens it.
        Intent intent = new Intent(context, TemplateContributorsActivity.class);
        intent.putExtra("eventDetailsDTO", template);
        intent.putExtra("thumbDTO", new com.welderex.feed2.ThumbnailItem());
        intent.putExtra("FROM_SEARCH_EVENTS_PAGE", true);
        TemplateContributorsActivity contributors = AppFlow.open(intent);
        // With FROM_SEARCH_EVENTS_PAGE set, the use-template button only shows a toast instead of
        // opening a screen.
        contributors.findViewById(R.id.use_template_button).performClick();
        assertEquals(context.getString(R.string.select_a_video_and_click_on_template_icon),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A null next started activity shows that the button navigated nowhere.
        assertEquals(null, shadowOf(contributors).getNextStartedActivity());
    }

    /** F3: the default template chosen in the profile settings, shown there and kept. */
    @Test
    public void defaultTemplateChosenInSettings() throws Exception {
        SignedInUser.login(context, "settler");
        // As BottomBarManager.openProfilePage opens the profile.
        Intent intent = new Intent(context, com.welderex.ProfileActivity.class);
        // The BACKFROM_ACTIVITY extra is the one the profile is given when the bottom bar opens
        // it.
        intent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        com.welderex.ProfileActivity profile = AppFlow.open(intent);
        assertTrue(AppFlow.until(() -> profile.findViewById(R.id.btn_default_template) != null));
        profile.findViewById(R.id.btn_default_template).performClick();
        assertTrue(AppFlow.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Spinner spinner = dialog.findViewById(R.id.spinner_subevents);
        // More than one entry is required because the test picks position 1.
        assertTrue(AppFlow.until(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1));
        spinner.setSelection(1);
        String chosen = (String) spinner.getAdapter().getItem(1);
        // Waits for the spinner to report the new selection before Save reads it.
        AppFlow.until(() -> spinner.getSelectedItemPosition() == 1);
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(chosen, ((android.widget.TextView) profile.findViewById(R.id.text_default_template)).getText().toString());
        // Checks that the choice is stored as well as shown, by reading it back through
        // WelderexHelper.
        assertEquals(chosen, com.welderex.utils.WelderexHelper.getDefaultTemplate(context).getEventTags());
    }

    /** The template as the app loads it from the backend. */
    private EventsDataDTO template(long eventDataId) {
        EventsDataDTO[] found = new EventsDataDTO[1];
        // An anonymous EventApi with empty loading hooks; only onDataLoaded writes a result, so on
        // error found stays null, until gives up and assertNotNull fails.
        new EventApi("test") {
            @Override protected void showLoading() { }
            @Override protected void hideLoading() { }
            @Override public void onError() { }
            @Override public void onDataLoaded(Object data) { found[0] = (EventsDataDTO) data; }
        }.getEventData(eventDataId);
        AppFlow.until(() -> found[0] != null);
        assertNotNull(found[0]);
        return found[0];
    }

    /** The logged-in user's post among the template's contributors, as the app reads them back. */
    private static class SharedPrefsWait {
        /**
         * The user's post is the item whose page id, as a string, equals AppUtils.userPrefix; if
         * several match, the last one in the list is kept.
         */
        com.welderex.feed2.ThumbnailItem posted(EventsDataDTO template) {
            com.welderex.feed2.ThumbnailItem[] found = new com.welderex.feed2.ThumbnailItem[1];
            // done is set on error as well as on data, so the wait below ends either way and the
            // result may be null.
            boolean[] done = new boolean[1];
            new com.welderex.api.IxnoRixClient("test") {
                @Override protected void showLoading() { }
                @Override protected void hideLoading() { }
                @Override public void onError() { done[0] = true; }
                @Override public void onDataLoaded(Object data) {
                    com.welderex.feed2.ThumbnailResponse r = (com.welderex.feed2.ThumbnailResponse) data;
                    if (r != null && r.getThumbnailContainer() != null) {
                        for (com.welderex.feed2.ThumbnailItem item : r.getThumbnailContainer()) {
                            if (String.valueOf(item.getPageId()).equals(com.welderex.utils.AppUtils.userPrefix)) {
                                found[0] = item;
                            }
                        }
                    }
                    done[0] = true;
                }
            }.loadEventThreads(0, String.valueOf(template.getEventDataId()));
            AppFlow.until(() -> done[0]);
            return found[0];
        }
    }
}
