/*
 * Runs a search screen in which one SearchView drives several pager fragments for content, users,
 * hashtags and events, and also offers local suggestions, voice input, link sharing and a
 * hashtag-followers panel. A query reaches each fragment in one of two ways: a direct call when
 * the fragment is already added, or boolean pending and request flags that the fragment-resume
 * callback registered in onCreate reads and clears. handleIntent turns launch extras or data into
 * query text and those flags, so it must run after the views and pager exist and before the
 * fragments resume. Back navigation closes the followers panel first and only then leaves through
 * exitSearch.
 */
package com.welderex;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.search_tabs.HashTagFollowersFragment;
import com.welderex.search_tabs.NonSwipableViewPager;
import com.welderex.search_tabs.SearchEventsFragment;
import com.welderex.search_tabs.SearchHashtagFragment;
import com.welderex.search_tabs.SearchPagerAdapter;
import com.welderex.search_tabs.SearchThumbnailContentFragment;
import com.welderex.search_tabs.SearchUsersFragment;
import com.welderex.ui.common.BottomBarManager;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends MyFeedsReplyActivity implements View.OnClickListener,
        SearchThumbnailContentFragment.SearchResultListener, HashTagFollowersFragment.ActionListener
{
    /**
     * Titles for the custom tab views. styleTabs and refreshTabTitles index this array by tab
     * position, so the tab count must not exceed its four entries. Positions match the hint cases
     * in SearchPageChangeListener: 0 content, 1 users, 2 posts, 3 challenges.
     */
    private int[] tabTitles = {R.string.content, R.string.users, R.string.posts, R.string.challenges};

    /**
     * Query taken from the launch intent, which the resume callback hands to fragments.
     * followHashtag resets it to empty once its follow lookup finishes or fails.
     */
    private String query = "";

    /**
     * Header area recolored by SearchFocusListener: gray while the search field has focus, red
     * otherwise.
     */
    private RelativeLayout headerBackground;

    private TextView searchButton;

    private TextView searchIcon;

    private TextView moreButton;

    private TextView checkFollowersButton;

    /**
     * Created lazily by showCheckFollowersFragment and then kept, so the same instance is added
     * again after it closes.
     */
    private HashTagFollowersFragment checkFollowersFragment;

    private SearchView searchView;

    /**
     * The same object as this, assigned first in onCreate. It serves as the Context inside the
     * anonymous listeners.
     */
    private MyFeedsReplyActivity activity;

    /**
     * Fixed suggestion texts. A row's position in this list is the _id stored in the suggestion
     * cursor, so the list must not be reordered while a filtered cursor is shown.
     */
    private List<String> suggestions;

    private RecyclerView eventsRecycler;

    private TabLayout tabLayout;

    private NonSwipableViewPager viewPager;

    SearchPagerAdapter pagerAdapter;

    private TextView noUsersText;

    /**
     * Built in initSuggestions with no cursor. filterSuggestions swaps in a new MatrixCursor on
     * each text change.
     */
    private CursorAdapter cursorAdapter;

    /**
     * Passed to both IxnoRixClient instances created in followHashtag.
     */
    private final String tag = SearchActivity.class.getName();

    /**
     * Created in onCreate before the first selectTab call, because selectTab calls onPageSelected
     * on it directly.
     */
    SearchPageChangeListener pageListener;

    /**
     * Set when the intent carries EXTRA_FROM_SEARCH_ICON. It makes page 2 the default and, when
     * the content fragment resumes, focuses the search field once.
     */
    private boolean openedFromPost = false;

    /**
     * Set for "#" data or a feed-page hashtag. Until linkSearchCount reaches four, each page
     * fragment searches query when it resumes; page 2 is also chosen at start.
     */
    private boolean hasHashtagRequest = false;

    /**
     * Set for "@" data or a feed-page user id. Only the users fragment consumes it, on its next
     * resume, and then it is cleared.
     */
    private boolean hasUserRequest = false;

    /**
     * Acts only together with hasFromLinkRequest: the events fragment then runs query on resume,
     * and both flags are cleared.
     */
    private boolean hasTemplateRequest = false;

    /**
     * Makes the events fragment search query on its next resume, whether or not a link request is
     * active.
     */
    private boolean hasTemplatePageRequest = false;

    /**
     * Set for any FROM_LINK intent, even one without hashtag text. The resume callback treats it
     * like hasHashtagRequest.
     */
    private boolean hasFromLinkRequest = false;

    /**
     * Set by the TO_FOLLOW_HASHTAG extra. It is consumed once, when the content thumbnail fragment
     * resumes and calls followHashtag.
     */
    private boolean shouldFollowHashtag = false;

    // When search queries are performed on fragments that have not been instantiated yet, the queries will remain
    // pending and performed as soon as they're instantiated visible to the user
    private boolean pendingHashtagQuery = false;

    private boolean pendingUserSearchQuery = false;

    private boolean pendingThumbnailContentQuery = false;

    private boolean pendingEventsQuery = false;

    // Searches served so far for the current link or hashtag request, summed across pages
    private int linkSearchCount = 0;

    /**
     * Wires the three listeners, then adjusts child views of the appcompat SearchView by id: voice
     * button, close button, magnifier icon and plate background. The listeners need suggestions
     * and cursorAdapter, which onCreate builds by calling initSuggestions just before this.
     */
    private void setupSearchView()
    {
        searchView.setOnSuggestionListener(new SuggestionListener());

        searchView.setOnQueryTextListener(new QueryTextListener());

        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener());

        ImageView voiceSearchButton = (ImageView) searchView.findViewById(R.id.search_voice_btn);

        voiceSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The selected language code gets a fixed "-IN" region. For example, a helper
                // result of "en" yields the tag "en-IN", which is passed as EXTRA_LANGUAGE.
                String languageCode = WelderexHelper.getSelectedLanguage(activity) + "-IN";

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
                // 51235 is the request code that onActivityResult checks before reading the
                // recognizer results.
                startActivityForResult(intent, 51235);
            }
        });

        ImageView searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);

        searchCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Null is sent to every page fragment before the field is emptied. setQuery with
                // submit false then clears the text without a second submission.
                propagateSearchQuery(null);

                searchView.setQuery("", false);

                searchView.clearFocus();

                noUsersText.setVisibility(View.GONE);
            }
        });

        ImageView icon = ((ImageView) searchView.findViewById(R.id.search_mag_icon));

        ((ViewGroup) icon.getParent()).removeView(icon);

        // A transparent plate lets the header color set by SearchFocusListener show behind the
        // text field.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
    }

    /**
     * Registered for query-text focus, so it also fires on the clearFocus calls made after a
     * suggestion, the close button or a voice result.
     */
    private class SearchFocusListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View view, boolean focusGained)
        {
            if(focusGained)
            {
                headerBackground.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
            }

            else
            {
                headerBackground.setBackgroundColor(ContextCompat.getColor(activity, R.color.welderex_red));
            }
        }
    }

    /**
     * Closes the followers panel when it is the top back-stack entry and visible, and reports
     * whether it did. onBackPressed uses the result to decide whether to leave the screen. The
     * lookup works because showCheckFollowersFragment uses one string as both the back-stack name
     * and the fragment tag.
     */
    private boolean popCheckFollowersFragment()
    {
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if(count > 0)
        {
            // The back-stack entry name doubles as the fragment tag here.
            String fragmentTag = getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

            if(fragment.isVisible() && fragmentTag.equals("TAG_CHECK_HASHTAG_FOLLOWERS_FRAGMENT"))
            {
                if(((HashTagFollowersFragment) fragment).isVisible())
                {
                    ((HashTagFollowersFragment) fragment).closeFragment();

                    return true;
                }
            }
        }

        return false;
    }

    private class QueryTextListener implements SearchView.OnQueryTextListener
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Submitting sends the raw, untrimmed text to every page through propagateSearchQuery.
            // Returning true tells SearchView the submission was handled.
            propagateSearchQuery(query);

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            // Each keystroke rebuilds the suggestion cursor. Empty text matches every suggestion,
            // since any string starts with "".
            filterSuggestions(newText);

            return true;
        }
    }

    /**
     * Only position 0 has an action, matching the single entry shareOptions returns. Tapping it
     * starts the asynchronous link build and closes the dialog at once, before the link is ready.
     */
    private void setShareClickListener(final Dialog dialog, ListView list_options, final String text)
    {
        list_options.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id)
            {
                switch(i)
                {
                    case 0:
                        shareSearchLink(text);

                        dialog.dismiss();

                        break;
                }
            }
        });
    }

    /**
     * The list view comes from the alert_dialog_list layout, so the dialog must first be built by
     * createShareDialog.
     */
    private void fillDialogList(Dialog d, CharSequence[] items, String text)
    {
        ListView list = (ListView) d.findViewById(R.id.listView);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
                R.layout.simple_text_view, items);

        list.setAdapter(adapter);

        setShareClickListener(d, list, text);
    }

    /**
     * Sends the link as plain text through ACTION_SEND, with no chooser. NEW_TASK lets the
     * receiving app start outside this task's stack.
     */
    private void shareUri(Uri uri)
    {
        Intent sharingIntent = new Intent();

        sharingIntent.setAction(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());

        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        sharingIntent.setType("text/plain");

        startActivity(sharingIntent);
    }

    /**
     * Visits every pager page and sends the query to whichever of the four fragment types it is,
     * each through its own method name. If the fragment is not yet added, its pending flag is set
     * instead, and the resume callback in onCreate later runs a search for it. If it is added, the
     * flag is cleared. What the callback replays is the query field, not this argument. Pages of
     * other types are skipped. The btn_search case of onClick repeats the same logic inline.
     */
    private void propagateSearchQuery(String query)
    {
        for(int i = 0; i < pagerAdapter.getCount(); i++)
        {
            if(pagerAdapter.getItem(i) instanceof SearchThumbnailContentFragment)
            {
                if(((SearchThumbnailContentFragment) pagerAdapter.getItem(i)).isAdded())
                {
                    ((SearchThumbnailContentFragment) pagerAdapter.getItem(i)).startSearch(query);

                    pendingThumbnailContentQuery = false;
                }

                else
                {
                    pendingThumbnailContentQuery = true;
                }
            }

            else if(pagerAdapter.getItem(i) instanceof SearchUsersFragment)
            {
                if(((SearchUsersFragment) pagerAdapter.getItem(i)).isAdded())
                {
                    ((SearchUsersFragment) pagerAdapter.getItem(i)).search(query);

                    pendingUserSearchQuery = false;
                }

                else
                {
                    pendingUserSearchQuery = true;
                }
            }

            else if(pagerAdapter.getItem(i) instanceof SearchHashtagFragment)
            {
                if(((SearchHashtagFragment) pagerAdapter.getItem(i)).isAdded())
                {
                    ((SearchHashtagFragment) pagerAdapter.getItem(i)).performSearch(query);

                    pendingHashtagQuery = false;
                }

                else
                {
                    pendingHashtagQuery = true;
                }
            }

            else if(pagerAdapter.getItem(i) instanceof SearchEventsFragment)
            {
                if(((SearchEventsFragment) pagerAdapter.getItem(i)).isAdded())
                {
                    ((SearchEventsFragment) pagerAdapter.getItem(i)).search(query);

                    pendingEventsQuery = false;
                }

                else
                {
                    pendingEventsQuery = true;
                }
            }
        }
    }

    private void selectTab(int pos)
    {
        /** Required for the first Tab that is / should be selected by default, as we're not getting
         * any listener callback to tell us a tab is to be selected, we're directly calling the appropriate method
         */

        TabLayout.Tab tab = tabLayout.getTabAt(pos);

        View v = tab.getCustomView();

        if(v != null)
        {
            v.setSelected(true);
        }

        tab.select();

        // Called directly so the query hint matches the tab even when the pager reports no page
        // change: the page may already be current, and onCreate attaches the pager listener only
        // after this first call.
        pageListener.onPageSelected(pos);
    }

    /**
     * Colors tvIconText inside each custom tab view: red when the tab is selected or reselected,
     * the gray divider color otherwise. It relies on styleTabs having given every tab a custom
     * view. onCreate registers it before selectTab, so the first selection is colored too.
     */
    private class TabColorListener implements TabLayout.OnTabSelectedListener
    {

        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tvIconText);

            tv.setTextColor(ContextCompat.getColor(activity, R.color.welderex_red));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tvIconText);

            tv.setTextColor(ContextCompat.getColor(activity, R.color.gray_divider));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tvIconText);

            tv.setTextColor(ContextCompat.getColor(activity, R.color.welderex_red));
        }
    }

    /**
     * Only page selection matters here. It swaps the SearchView hint per page and leaves unknown
     * positions unchanged.
     */
    private class SearchPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            switch(position)
            {

                case 0:

                    searchView.setQueryHint(getResources().getString(R.string.search_content_text));

                    break;

                case 1:

                    searchView.setQueryHint(getResources().getString(R.string.search_users));

                    break;

                case 2:

                    searchView.setQueryHint(getResources().getString(R.string.search_content));

                    break;

                case 3:

                    searchView.setQueryHint(getResources().getString(R.string.search_challenges));

                    break;

                default:

                    break;

            }

        }
    }

    private class SuggestionListener implements SearchView.OnSuggestionListener
    {
        @Override
        public boolean onSuggestionSelect(int position)
        {
            // Returning false keeps SearchView's default behavior for keyboard selection.
            return false;
        }

        /**
         * The position is the row in the filtered cursor, which can differ from the list index.
         * Column 0 (_id) of that row holds the list index that filterSuggestions stored. For
         * example, with text "#h" the rows are (1, "#hashtag") and (5, "#heroes"), so clicking row
         * 1 reads _id 5 and puts "#heroes" in the field. Returning true stops SearchView from
         * rewriting the query itself.
         */
        @Override
        public boolean onSuggestionClick(int position)
        {
            //Fetch the item that was clicked
            final String selection = suggestions.get(position);

            // Move to the selected suggestion
            Cursor cursor = cursorAdapter.getCursor();

            cursor.moveToPosition(position);

            // Find the suggestion that the selected row refers to
            final String searchable = suggestions.get(cursor.getInt(0));

            // Submit is false, so the chosen suggestion only fills the field, and the user still
            // has to press search.
            setQueryText(searchable);

            return true;
        }
    }

    /**
     * Builds a shareable link for the query text and then shares it. The long link's last path
     * segment is AesCipher.encrypt of the text, not the text itself. Firebase Dynamic Links wraps
     * that link with Android, iOS and social-preview parameters. The short link is built
     * asynchronously: on success shareUri sends it, and on failure a toast reports that sharing
     * failed.
     */
    private void shareSearchLink(String text)
    {
        String userName = WelderexHelper.getSettings(activity).getProfileName().trim();

        String heyThere = this.activity.getResources().getString(R.string.hey_there);

        WelderexHelper.identity(userName);

        // Preview title: the hey_there string, a space and the trimmed profile name.
        String heyThereUserName = heyThere + " " + userName;

        String checkThisPub = this.activity.getResources().getString(R.string.check_this_content);

        WelderexHelper.identity(text);

        String conversationPublication = checkThisPub + " " + text;
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("app.example").appendPath("appsearchquery")
                .appendPath(AesCipher.encrypt(text));
        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();

        linkBuilder.setLink(builder.build());
        linkBuilder.setDomainUriPrefix("https://links.app.example");


        DynamicLink.AndroidParameters.Builder builderP = new DynamicLink.AndroidParameters.Builder(getPackageName());

        builderP.setMinimumVersion(596);

        linkBuilder.setAndroidParameters(builderP.build());

        DynamicLink.IosParameters.Builder builderI = new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID");
        builderI.setAppStoreId("YOUR_APP_STORE_ID");

        linkBuilder.setIosParameters(builderI.build());

        DynamicLink.SocialMetaTagParameters.Builder builderS = new DynamicLink.SocialMetaTagParameters.Builder();
        builderS.setTitle(heyThereUserName);
        builderS.setDescription(conversationPublication);

        linkBuilder.setSocialMetaTagParameters(builderS.build());

        // buildShortDynamicLink returns a Task. Nothing waits on it, so the listeners below run
        // later, when it completes.
        Task<ShortDynamicLink> task = linkBuilder.buildShortDynamicLink();

        task.addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
            @Override
            public void onSuccess(ShortDynamicLink object) {
                Uri url = object.getShortLink();
                shareUri(url);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // Task listeners added without an executor run on the main thread, so the toast
                // can be shown here directly.
                AppUtils.showShortToast(activity.getResources().getString(R.string.challenge_could_not_be_shared), activity);
            }
        });

    }

    /**
     * First loads the user's followed hashtags, then asks ixnoRixClient to toggle the follow
     * only when needed. Every outcome of the lookup clears the activity's query, so the same text
     * is not followed twice.
     */
    private void followHashtag(final String query)
    {
        // Second-stage client, which performs the toggle and handles its reply. It is created
        // before the lookup client so that the lookup callbacks can call it.
        final IxnoRixClient ixnoRixClient = new IxnoRixClient(tag)
        {
            @Override
            public void onDataLoaded(Object response)
            {
                final ApiResponse apiResponse = (ApiResponse)response;

                // A successful reply ends the follow request and sets the shared static
                // AppUtils.hashtagFollowsChanged flag.
                if(apiResponse != null && apiResponse.getSuccess())
                {
                    shouldFollowHashtag = false;

                    AppUtils.hashtagFollowsChanged = true;

                    String responseMessage = apiResponse.getMsg();

                    if(!TextUtils.isEmpty(responseMessage))
                    {
                        // The expected messages embed query as given; for example, query "#heroes"
                        // gives "Hashtag #heroes followed". Whenever the message is non-empty,
                        // query is then emptied.
                        String expectedFollowMessage = "Hashtag " + query + " followed";

                        String expectedUnFollowMessage = "Hashtag " + query + " unfollowed";

                        if(!responseMessage.equals(expectedFollowMessage))
                        {
                            responseMessage.equals(expectedUnFollowMessage);
                        }

                        SearchActivity.this.query = "";
                    }
                }
            }

            @Override
            protected void showLoading()
            {

            }

            @Override
            protected void hideLoading()
            {

            }

            @Override
            public void onError()
            {
                AppLog.verbose("DEBUG", "Could not follow hashtag!");

                shouldFollowHashtag = false;

                SearchActivity.this.query = "";
            }
        };

        // First-stage client. It loads the followed hashtags and calls toggleHashtagFollow only
        // when query is absent from them, so a tag already in the list is never toggled.
        final IxnoRixClient client = new IxnoRixClient(tag, 1000)
        {
            @Override
            public void onDataLoaded(Object response)
            {
                if(response != null)
                {
                    HashtagUserFollowingHolder hashtagUserFollowingHolder = (HashtagUserFollowingHolder) response;

                    if(hashtagUserFollowingHolder != null && hashtagUserFollowingHolder.getThC() != null &&
                            hashtagUserFollowingHolder.getThC().size() > 0)
                    {
                        List<HashtagUserFollowing> followings = hashtagUserFollowingHolder.getThC();

                        boolean alreadyFollowing = false;

                        for(HashtagUserFollowing hashtagUserFollowing : followings)
                        {
                            // The match ignores case, so a stored "Heroes" counts as followed for
                            // the query "heroes".
                            if(hashtagUserFollowing.getHashtag().equalsIgnoreCase(query))
                            {
                                alreadyFollowing = true;

                                break;
                            }
                        }

                        if(!alreadyFollowing)
                        {
                            ixnoRixClient.toggleHashtagFollow(query);
                        }

                        else
                        {
                            shouldFollowHashtag = false;
                        }
                    }

                    else
                    {
                        AppLog.verbose("HASHTAGS_FOLLOW", "No hashtags being followed");

                        ixnoRixClient.toggleHashtagFollow(query);
                    }
                }

                else
                {
                    AppLog.verbose("HASHTAGS_FOLLOW", "No hashtags being followed");

                    ixnoRixClient.toggleHashtagFollow(query);
                }

                // Cleared as soon as the lookup ends. The toggle is unaffected because it uses the
                // captured final parameter, not this field.
                SearchActivity.this.query = "";
            }

            @Override
            protected void showLoading()
            {

            }

            @Override
            protected void hideLoading()
            {

            }

            @Override
            public void onError()
            {
                SearchActivity.this.query = "";
            }
        };

        // Only this lookup is started here, with 0 passed to loadFollowingHashtags; everything
        // else follows from onDataLoaded above.
        client.loadFollowingHashtags(0);
    }

    /**
     * Builds a fresh two-column cursor of prefix matches, ignoring case. Each match's list index
     * is stored as _id so that onSuggestionClick can map a row back to the list. For example, "#h"
     * yields rows (1, "#hashtag") and (5, "#heroes").
     */
    private void filterSuggestions(String query)
    {
        // Filter suggestion list on the base of query text
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "SUGGESTION_NAME"});

        for(int i = 0; i < suggestions.size(); i++)
        {
            if(suggestions.get(i).toLowerCase().startsWith(query.toLowerCase()))
            {
                cursor.addRow(new Object[]{i, suggestions.get(i)});
            }
        }

        // Send the search result to the CursorAdapter that will update the listView
        cursorAdapter.changeCursor(cursor);
    }

    /**
     * Gives each item half the requested spacing on every side and pads the RecyclerView by the
     * same half, so gaps between items and at the edges come out equal. With 30, as onCreate uses,
     * items get 15 px per side: neighbours end up 30 apart, and the edges get 15 padding plus 15
     * offset, also 30.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        private int spacing;

        public SpacingDecoration(int spacing)
        {
            this.spacing = spacing / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int layoutPadding = parent.getPaddingLeft();

            // Only the left padding is compared. When it differs, as on the first call, all four
            // sides are reset to the half spacing.
            if(layoutPadding != this.spacing)
            {
                parent.setPadding(this.spacing, this.spacing, this.spacing, this.spacing);

                // Without this, items would be clipped at the padding edge while scrolling.
                parent.setClipToPadding(false);
            }

            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    /**
     * Does nothing when searchView is null. Submit is false, so only the text changes, and
     * clearFocus then drops focus from the field.
     */
    private void setQueryText(String query)
    {
        // Place the selected query into the Search field
        if(searchView != null)
        {
            searchView.setQuery(query, false);

            searchView.clearFocus();
        }
    }

    /**
     * Any exception while building or showing the dialog is printed and swallowed, so the tap
     * simply does nothing.
     */
    private void showShareMenu(String text)
    {
        try
        {
            CharSequence[] items = shareOptions();

            Dialog dialog = createShareDialog();

            fillDialogList(dialog, items, text);

            dialog.show();
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each tab's default view with custom_tab: monospace, bold, 16 sp, with its title
     * from tabTitles. It must run after setupWithViewPager creates the tabs, and before
     * TabColorListener and refreshTabTitles cast these custom views.
     */
    private void styleTabs()
    {
        for(int i = 0; i < tabLayout.getTabCount(); i++)
        {
            RelativeLayout tab = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);

            TextView tvTabText = (TextView) tab.findViewById(R.id.tvIconText);

            tvTabText.setShadowLayer(0, 0, 0, 0);

            tvTabText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

            tvTabText.setTextSize(16);

            String tabTitle = getResources().getString(tabTitles[i]);

            tvTabText.setText(tabTitle);

            tabLayout.getTabAt(i).setCustomView(tab);
        }
    }

    /**
     * Full-screen white dialog without a title bar, which can be cancelled with back.
     */
    private Dialog createShareDialog()
    {
        Dialog dlg = new Dialog(activity, R.style.AppTheme_FullScreen_White_Dialog);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlg.setCancelable(true);

        dlg.setContentView(R.layout.alert_dialog_list);

        return dlg;
    }

    private CharSequence[] shareOptions()
    {
        return new CharSequence[]{getResources().getString(R.string.share)};
    }

    /**
     * Must run after initSuggestions, because it hands cursorAdapter to the SearchView. onCreate
     * calls it last.
     */
    private void setupSearchableInfo()
    {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setIconifiedByDefault(false);

        searchView.setSuggestionsAdapter(cursorAdapter);
    }

    /**
     * Appends six fixed entries, so a second call would duplicate them; onCreate calls it once on
     * a fresh list. The adapter starts with no cursor, and FLAG_REGISTER_CONTENT_OBSERVER makes it
     * watch each cursor it is given.
     */
    private void initSuggestions()
    {
        if(suggestions == null)
        {
            suggestions = new ArrayList<>();
        }

        // Populate the suggestions list with dummy data for Cursor adapter to use
        suggestions.add("hashtag");

        suggestions.add("#hashtag");

        suggestions.add("superawesome");

        suggestions.add("#superawesome");

        suggestions.add("heroes");

        suggestions.add("#heroes");

        // We want to display all results from the main column (Name)
        String[] displayFields = {"SUGGESTION_NAME"};

        // The IDs of the views that show the data
        int[] displayFieldIDs = {android.R.id.text1};

        // Set up the CursorAdapter
        cursorAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, null, displayFields,
                displayFieldIDs, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /**
     * Adds the followers panel once, using one string as both fragment tag and back-stack name so
     * popCheckFollowersFragment can find it. The isAdded check avoids adding the same instance
     * twice, which FragmentManager rejects with an exception. executePendingTransactions applies
     * the add immediately.
     */
    private void showCheckFollowersFragment()
    {
        if(checkFollowersFragment == null)
        {
            checkFollowersFragment = HashTagFollowersFragment.newInstance();
        }

        if(checkFollowersFragment.isAdded())
        {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.layout_check_followers_fragment_holder, checkFollowersFragment, "TAG_CHECK_HASHTAG_FOLLOWERS_FRAGMENT");

        transaction.addToBackStack("TAG_CHECK_HASHTAG_FOLLOWERS_FRAGMENT");

        transaction.commit();

        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Reloads the tab titles and the search button label from resources on every resume, so
     * changed resource text, such as after a locale change, appears on return.
     */
    private void refreshTabTitles()
    {
        for(int i = 0; i < tabLayout.getTabCount(); i++)
        {
            TextView tvTabText = (TextView) (((RelativeLayout) tabLayout.getTabAt(i).getCustomView())).findViewById(R.id.tvIconText);

            String tabTitle = getResources().getString(tabTitles[i]);

            tvTabText.setText(tabTitle);
        }

        tabLayout.requestLayout();

        searchButton.setText(getResources().getString(R.string.search));
    }

    /**
     * Turns the current intent into query text and request flags for the fragment-resume callback.
     * The else-if chain honors only the first matching source, in this order: search-icon extra,
     * FROM_LINK, template page, "#" or "@" data, feed hashtag, feed user id. Hashtag queries keep
     * their "#", while user queries drop the "@". An ACTION_SEARCH intent is handled afterwards on
     * its own; it overwrites query and presses the search button.
     */
    private void handleIntent()
    {
        if(Intent.ACTION_SEARCH.equals(getIntent().getAction()))
        {
            getIntent().getStringExtra(SearchManager.QUERY);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            searchManager.getSearchableInfo(getComponentName());
        }

        // Opening from the search icon only sets a flag and takes no query.
        if(getIntent().hasExtra(MyPostActivity.EXTRA_FROM_SEARCH_ICON))
        {
            openedFromPost = true;
        }

        else if(getIntent().hasExtra("FROM_LINK"))
        {
            hasFromLinkRequest = true;

            String hashtagText = getIntent().getStringExtra("HASHTAG_TEXT");

            if(!TextUtils.isEmpty(hashtagText))
            {
                setQueryText(hashtagText);

                query = hashtagText;
            }

            if(getIntent().hasExtra("TO_FOLLOW_HASHTAG"))
            {
                shouldFollowHashtag = true;
            }

            if(getIntent().hasExtra("appmaintemplate"))
            {
                hasTemplateRequest = true;
            }
        }

        else if(getIntent().hasExtra("GO_TO_SEARCH_ACTIVITY_TEMPLATE_PAGE"))
        {
            hasTemplatePageRequest = true;
        }

        else if(getIntent().getData() != null
                && (getIntent().getData().toString().startsWith("#")
                || getIntent().getData().toString().startsWith("@")))
        {
            // The data is matched on its full string form, so only a URI whose text begins with
            // "#" or "@" reaches here.
            String queryText = getIntent().getData().toString();

            if(queryText.startsWith("#"))
            {
                setQueryText(queryText);

                query = queryText;

                hasHashtagRequest = true;
            }

            else if(queryText.startsWith("@"))
            {
                // The leading "@" is dropped; for example, data "@user1" gives the query "user1".
                query = queryText.substring(1, queryText.length());

                hasUserRequest = true;
            }
        }

        else if(getIntent().hasExtra("FROM_FEED_PAGE_HASHTAG"))
        {
            String hashtagText = getIntent().getStringExtra("HASHTAG_TEXT");

            if(!TextUtils.isEmpty(hashtagText))
            {
                setQueryText(hashtagText);

                query = hashtagText;

                hasHashtagRequest = true;
            }
        }

        else if(getIntent().hasExtra("FROM_FEED_PAGE_USER_ID"))
        {
            String queryText = getIntent().getStringExtra("USER_ID_TEXT");

            if(!TextUtils.isEmpty(queryText))
            {
                if(queryText.startsWith("@"))
                {
                    queryText = queryText.substring(1, queryText.length());
                }

                query = queryText;

                hasUserRequest = true;
            }
        }

        if(getIntent() != null && getIntent().getAction() != null && Intent.ACTION_SEARCH.equals(getIntent().getAction()))
        {
            query = getIntent().getStringExtra(SearchManager.QUERY);

            setQueryText(query);

            // Needs searchButton and pagerAdapter, which onCreate sets before calling this. The
            // click runs the btn_search branch of onClick with the text just placed.
            searchButton.callOnClick();
        }
    }

    /**
     * Assumes page 2 of pagerAdapter is a SearchThumbnailContentFragment; the cast fails
     * otherwise. The search is started directly and no pending flag is set here.
     */
    public void showQueryInContent(String hashtag)
    {
        // Automatically display all content that matches the query
        SearchThumbnailContentFragment searchWhatFragment = (SearchThumbnailContentFragment) pagerAdapter.getItem(2);

        searchWhatFragment.startSearch(hashtag);

        viewPager.setCurrentItem(2);

        // Put the text into the SearchView without submitting it
        searchView.setQuery(hashtag, false);
    }

    @Override
    public void onShowHashtags(boolean toShow)
    {
        if(viewPager != null && toShow)
        {
            // Page 0 holds the hashtags (SearchPagerAdapter); page 2, where this is asked from, the posts.
            int index = 0;

            viewPager.setCurrentItem(index);

            // selectTab also refreshes the tab view and the hint, even if the pager was already on
            // page 0.
            selectTab(index);

            WelderexHelper.hideKeyboard(SearchActivity.this);

            searchView.clearFocus();
        }
    }

    /**
     * Treats the TabLayout's first child as the strip holding one view per tab, and gives each tab
     * dp, converted to px, as its left and right margin. With 5 dp, two neighbouring tabs end up
     * 10 dp apart.
     */
    public void setTabMargins(int dp)
    {
        for(int i = 0; i < tabLayout.getTabCount(); i++)
        {
            ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

            View tab = slidingTabStrip.getChildAt(i);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();

            layoutParams.setMargins(WelderexHelper.dpToPx(dp), 0, WelderexHelper.dpToPx(dp), 0);

            tab.requestLayout();
        }
    }

    /**
     * The events fragment's resume calls this with true when that page is user-visible. True
     * clicks the search icon, which focuses the field and shows the keyboard; false only drops
     * focus.
     */
    @Override
    public void onUserVisibilityChanged(boolean visible)
    {
        if(visible)
        {
            searchIcon.callOnClick();
        }

        else
        {
            searchView.clearFocus();
        }
    }

    /**
     * Removes the followers panel only when it is attached and shown. executePendingTransactions
     * makes the removal immediate.
     */
    @Override
    public void onCloseRequested()
    {
        if(checkFollowersFragment != null && checkFollowersFragment.isAdded() && checkFollowersFragment.isVisible())
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.remove(checkFollowersFragment);

            transaction.commit();

            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Handles only the voice request code set in setupSearchView. The top recognizer result is set
     * with submit true, which triggers QueryTextListener.onQueryTextSubmit and therefore
     * propagateSearchQuery.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK && requestCode == 51235)
        {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if(results != null && !results.isEmpty())
            {
                String topResult = results.get(0);

                searchView.setQuery(topResult, true);
            }
        }
    }

    /**
     * super is not called here, so the screen is left only through exitSearch, after the followers
     * panel has had a chance to close.
     */
    @Override
    public void onBackPressed()
    {
        if(!popCheckFollowersFragment())
        {
            exitSearch();
        }
    }

    /**
     * super.onClick runs first for every view; this method then handles this screen's four ids.
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        switch(view.getId())
        {
            case R.id.btn_search:

                // The text is trimmed, and blank or whitespace-only input sends nothing. The
                // per-page handling matches propagateSearchQuery.
                String query = searchView.getQuery().toString();

                query = query.trim();

                if(!TextUtils.isEmpty(query))
                {
                    for(int i = 0; i < pagerAdapter.getCount(); i++)
                    {
                        if(pagerAdapter.getItem(i) instanceof SearchThumbnailContentFragment)
                        {
                            if(((SearchThumbnailContentFragment) pagerAdapter.getItem(i)).isAdded())
                            {
                                ((SearchThumbnailContentFragment) pagerAdapter.getItem(i)).startSearch(query);

                                pendingThumbnailContentQuery = false;
                            }

                            else
                            {
                                pendingThumbnailContentQuery = true;
                            }
                        }

                        else if(pagerAdapter.getItem(i) instanceof SearchUsersFragment)
                        {
                            if(((SearchUsersFragment) pagerAdapter.getItem(i)).isAdded())
                            {
                                ((SearchUsersFragment) pagerAdapter.getItem(i)).search(query);

                                pendingUserSearchQuery = false;
                            }

                            else
                            {
                                pendingUserSearchQuery = true;
                            }
                        }

                        else if(pagerAdapter.getItem(i) instanceof SearchHashtagFragment)
                        {
                            if(((SearchHashtagFragment) pagerAdapter.getItem(i)).isAdded())
                            {
                                ((SearchHashtagFragment) pagerAdapter.getItem(i)).performSearch(query);

                                pendingHashtagQuery = false;
                            }

                            else
                            {
                                pendingHashtagQuery = true;
                            }
                        }

                        else if(pagerAdapter.getItem(i) instanceof SearchEventsFragment)
                        {
                            if(((SearchEventsFragment) pagerAdapter.getItem(i)).isAdded())
                            {
                                ((SearchEventsFragment) pagerAdapter.getItem(i)).search(query);

                                pendingEventsQuery = false;
                            }

                            else
                            {
                                pendingEventsQuery = true;
                            }
                        }
                    }

                    // The keyboard is hidden only when the helper reports it visible.
                    if(WelderexHelper.isKeyboardVisible())
                    {
                        WelderexHelper.hideKeyboardAndClearFocus(activity);
                    }
                }

                break;

            case R.id.button_more:

                // The untrimmed text is shared. Only a completely empty field shows the prompt
                // toast.
                final String queryText = searchView.getQuery().toString();

                if(!TextUtils.isEmpty(queryText))
                {
                    showShareMenu(queryText);
                }

                else
                {
                    String pleaseEnterSearchTxt = getResources().getString(R.string.please_enter_search_query);

                    AppUtils.showShortToast(pleaseEnterSearchTxt, activity);
                }

                break;

            case R.id.tv_icon_search:

                searchView.requestFocus();

                // The keyboard is requested on the SearchView's inner search_src_text field.
                WelderexHelper.showKeyboard((TextView)searchView.findViewById((R.id.search_src_text)));

                break;

            case R.id.button_check_hashtag_followers:

                showCheckFollowersFragment();

                break;

        }
    }

    /**
     * Order matters here. searchView is needed before initSuggestions and setupSearchView.
     * searchButton, the pager and the adapter are needed before handleIntent, and pageListener
     * before selectTab. The pager listener is added only after the first selection, and
     * setupSearchableInfo runs last. handleIntent runs only on a fresh start, so after recreation
     * the flags stay false and page 0 is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        activity = SearchActivity.this;

        AppLog.verbose("VOICESEARCH", "onCreate() called");

        suggestions = new ArrayList<>();

        View dividerUserlistEvents = findViewById(R.id.divider_userlist_events);

        View dividerEventsPublicfeeds = findViewById(R.id.divider_events_publicfeeds);


        noUsersText = (TextView)findViewById(R.id.tv_no_users_message);

        TextView noEventsMessage = (TextView)findViewById(R.id.tv_no_events_message);

        TextView noPublicFeedsMessage = (TextView)findViewById(R.id.tv_no_publicfeeds_message);

        AppBarLayout header = (AppBarLayout) findViewById(R.id.abl_header_appbar);

        searchIcon = (TextView) findViewById(R.id.tv_icon_search);

        AppUtils.applyIconFont(searchIcon, getApplicationContext());

        searchIcon.setOnClickListener(this);

        searchView = (SearchView) findViewById(R.id.sv_content_searchview);

        initSuggestions();

        setupSearchView();

        searchButton = (TextView) findViewById(R.id.btn_search);

        AppUtils.applyIconFont(searchButton, this);

        searchButton.setOnClickListener(this);

        moreButton = (TextView) findViewById(R.id.button_more);

        moreButton.setOnClickListener(this);

        checkFollowersButton = (TextView) findViewById(R.id.button_check_hashtag_followers);

        checkFollowersButton.setOnClickListener(this);

        // The followers button is shown only if the shared AppUtils.isNetworkRequested flag is
        // true when the screen is created.
        if(AppUtils.isNetworkRequested)
        {
            checkFollowersButton.setVisibility(View.VISIBLE);
        }

        else
        {
            checkFollowersButton.setVisibility(View.GONE);
        }

        EditText searchField = (EditText) findViewById(R.id.et_search_field);

        headerBackground = (RelativeLayout)findViewById(R.id.rl_collapsible_bg_header);

        RecyclerView userRecycler = (RecyclerView)findViewById(R.id.rv_user_search_recyclerview);

        RecyclerView publicRecycler = (RecyclerView)findViewById(R.id.rv_user_feeds_recyclerview);

        eventsRecycler = (RecyclerView)findViewById(R.id.rv_events_recyclerview);

        // The 30 px becomes 15 px per item side plus 15 px of padding; see SpacingDecoration.
        eventsRecycler.addItemDecoration(new SpacingDecoration(30));

        tabLayout = (TabLayout)findViewById(R.id.tablayout_options);

        viewPager = (NonSwipableViewPager)findViewById(R.id.vp_viewpager);

        viewPager.setSwipeLocked(false);

        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), viewPager.getContext());

        viewPager.setAdapter(pagerAdapter);

        // A limit of count minus one keeps every page alive; for example, 4 pages give a limit of
        // 3. Each fragment is then created and resumed without being visited, so the callback
        // below can serve it.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        tabLayout.setupWithViewPager(viewPager);

        // Resume callback for fragments of this activity's own manager only, since recursive is
        // false. Each resume checks the request and pending flags for that fragment's type, runs
        // the query field, and clears whatever it consumed.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
        {

            @Override
            public void onFragmentResumed(FragmentManager fragmentManager, Fragment fragment)
            {
                super.onFragmentResumed(fragmentManager, fragment);

                // hasUserRequest is served here by the users fragment alone and cleared
                // immediately.
                if(hasUserRequest && fragment instanceof SearchUsersFragment)
                {
                    ((SearchUsersFragment)fragment).search(query);

                    hasUserRequest = false;
                }

                int index = 0;

                if(fragment instanceof SearchEventsFragment)
                {
                    // A link or hashtag request is cleared once all four pages have run it
                    // (linkSearchCount below).
                    if(hasFromLinkRequest || hasHashtagRequest || pendingEventsQuery)
                    {
                        ((SearchEventsFragment)fragment).search(query);

                        index++;

                        pendingEventsQuery = false;
                    }

                    // A visible events page asks for the search field to be focused through
                    // onUserVisibilityChanged.
                    if(fragment.getUserVisibleHint())
                    {
                        onUserVisibilityChanged(true);
                    }
                }

                if(fragment instanceof SearchThumbnailContentFragment)
                {
                    if(hasFromLinkRequest || hasHashtagRequest || pendingThumbnailContentQuery)
                    {
                        ((SearchThumbnailContentFragment)fragment).startSearch(query);

                        index++;

                        pendingThumbnailContentQuery = false;
                    }

                    // Cleared before the call, so a later resume cannot start a second follow.
                    if(shouldFollowHashtag)
                    {
                        shouldFollowHashtag = false;
                        followHashtag(query);
                    }
                }

                if(fragment instanceof SearchHashtagFragment)
                {
                    if(hasFromLinkRequest || hasHashtagRequest || pendingHashtagQuery)
                    {
                        ((SearchHashtagFragment)fragment).performSearch(query);

                        index++;

                        pendingHashtagQuery = false;
                    }
                }

                if(fragment instanceof SearchUsersFragment)
                {
                    if(hasFromLinkRequest || hasHashtagRequest || pendingUserSearchQuery)
                    {
                        ((SearchUsersFragment)fragment).search(query);

                        index++;

                        pendingUserSearchQuery = false;
                    }
                }

                // index only counts searches started during this one callback, so the searches
                // served for a link or hashtag request are summed across callbacks.
                if(hasFromLinkRequest || hasHashtagRequest)
                {
                    linkSearchCount += index;
                }

                // For example, four page fragments each resuming once under a link request add 1
                // each. The fourth resume brings the count to 4, which resets it and clears both
                // request flags.
                if(linkSearchCount >= 4)
                {
                    linkSearchCount = 0;

                    hasFromLinkRequest = false;

                    hasHashtagRequest = false;
                }

                // When this applies, the events fragment runs the query and ends the link request,
                // resetting linkSearchCount even if other pages have not searched yet.
                if((hasFromLinkRequest && hasTemplateRequest) || hasTemplatePageRequest)
                {
                    if(fragment instanceof SearchEventsFragment)
                    {
                        ((SearchEventsFragment)fragment).search(query);

                        hasTemplatePageRequest = false;

                        linkSearchCount = 0;

                        hasFromLinkRequest = false;

                        hasTemplateRequest = false;
                    }
                }

                // The content fragment's resume consumes openedFromPost by clicking the search
                // icon.
                if(openedFromPost)
                {
                    if(fragment instanceof SearchThumbnailContentFragment)
                    {
                        searchIcon.callOnClick();

                        openedFromPost = false;
                    }
                }
            }

        }, false);

        // Margins and custom views are applied only after setupWithViewPager has created the tabs.
        setTabMargins(5);

        styleTabs();

        tabLayout.addOnTabSelectedListener(new TabColorListener());

        pageListener = new SearchPageChangeListener();

        if(savedInstanceState == null)
        {
            handleIntent();
        }

        // For example, an intent with "#heroes" data sets hasHashtagRequest and opens page 2;
        // otherwise page 0 opens.
        int defaultPageIndex = openedFromPost || hasHashtagRequest ? 2 : 0;

        viewPager.setCurrentItem(defaultPageIndex);

        AppLog.verbose("VIEWPAGER_INDEX", "onCreate() called, Index selected : " + defaultPageIndex);

        selectTab(defaultPageIndex);

        viewPager.addOnPageChangeListener(pageListener);

        setupSearchableInfo();

    }

    /**
     * Sets up a second SearchView inside the options menu item. Its listeners return true for both
     * events, so a submission there counts as handled and SearchView launches no search intent;
     * nothing else happens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.search_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Assumes current activity is the searchable activity
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * setIntent makes handleIntent read the new intent. The flags it sets are consumed the next
     * time the fragments resume.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        handleIntent();

    }

    /**
     * Hides the keyboard whenever the screen goes to the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        WelderexHelper.hideKeyboard(this);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 173 is matched as the request code. Creator options open only when the first permission
        // in the result was granted.
        if(requestCode == 173)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                BottomBarManager.showCreatorOptions();
            }
        }
    }

    /**
     * The bottom bar and tab titles are refreshed before super.onResume runs.
     */
    @Override
    protected void onResume()
    {
        BottomBarManager.setActivity(this, R.id.search_page);

        refreshTabTitles();

        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        BottomBarManager.refreshNotificationDot();
    }

    /**
     * Runs each time the window gains focus. Screen metrics are updated before
     * navigationBarHeightPx is read below.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus)
        {
            BottomBarManager.setupBottomBar(activity, R.id.search_page, true);

            WelderexHelper.updateScreenMetrics(activity);

            // Applied only when navigationBarHeightPx is positive, and used directly as the bottom margin.
            // The main holder gets new MATCH_PARENT params, which replace any rules it had from
            // the layout. The followers holder keeps its own params and only its margin changes.
            if(AppUtils.navigationBarHeightPx > 0)
            {
                RelativeLayout view = (RelativeLayout) findViewById(R.id.searchpageholder);

                if(view != null)
                {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
                    view.setLayoutParams(params);
                }

                RelativeLayout checkFollowersView = (RelativeLayout) findViewById(R.id.layout_check_followers_fragment_holder);

                if(checkFollowersView != null)
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)checkFollowersView.getLayoutParams();

                    params.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);

                    checkFollowersView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * On API 21 and up, when this screen is the task root, finishing would end the task. In that
     * case it starts MyPostActivity in a cleared new task instead; otherwise it just finishes.
     * Either way the transition animation is turned off.
     */
    public void exitSearch()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isTaskRoot())
        {
            Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }

        else
        {
            finish();
        }

        overridePendingTransition(0, 0);
    }
}
