/*
 * Shows user search results in a swipe-to-refresh list and lets the user open a profile, follow or
 * unfollow, and share a profile by link. onCreate gets a SearchUsersViewModel, onCreateView wires
 * the views and starts a search with a null query, and onActivityCreated attaches searchObserver
 * to the view model's results. search and pull-to-refresh both re-read the language and call
 * searchUsers again. searchObserver then shows the offline message, a message, or the list, which
 * showResults fills with a fresh UserSearchAdapter whose rows start follow toggles, profile opens
 * and shares.
 */
package com.welderex.search_tabs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.ProfileActivity;
import com.welderex.api.ProfileApi2;
import com.welderex.api.SocialApi;
import com.welderex.model.SettingDTO;
import com.welderex.model.UsersDTO;
import com.welderex.search_tabs.search.SearchUsersViewModel;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppUtils;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchUsersFragment extends Fragment {


    /**
     * Adapter for the user search results
     */
    class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.UserViewHolder> {
        /**
         * The adapter's own list of rows; the constructor copies the caller's items into it, so
         * adding or removing items in the caller's list later does not change the rows.
         */
        List<ThumbnailItem> items = null;

        /*******
         * CONSTRUCTOR
         *
         * @param items List<ThumbnailItem>
         *              - list of result data
         */
        public UserSearchAdapter(List<ThumbnailItem> items) {
            // The field initializer has just set items to null, so this check always creates the
            // list; a null or empty argument leaves it empty, giving zero rows.
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            if (items != null && !items.isEmpty()) {
                this.items.clear();
                this.items.addAll(items);
            }
        }

        /*******
         * Show the share options for a profile
         *
         * @param context Context
         *                - current context
         * @param profile ThumbnailItem
         *                - the profile that the user is currently selecting.
         */
        private void showOptionsDialog(final Context context, final ThumbnailItem profile) {

            // Declared final so the option listener below can cancel the same dialog before
            // sharing.
            final Dialog dialog;

            // Any exception while building or showing the dialog is printed and swallowed, so the
            // user then gets no dialog and no message.
            try {
                dialog = new Dialog(context, R.style.AppTheme_FullScreen_White_Dialog);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.alert_dialog_list);

                // With a null profile the list gets no adapter, so the dialog opens with no
                // options to pick.
                if (profile != null) {
                    CharSequence[] items = new CharSequence[]{
                            getResources().getString(R.string.hoot_share),
                            getResources().getString(R.string.hoot_share_and_follow)
                    };

                    ListView listView = dialog.findViewById(R.id.listView);
                    listView.setAdapter(new ArrayAdapter<>(context, R.layout.simple_text_view, items));

                    listView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                    // Position 0 shares with the "appuser" path and position 1
                                    // with "appuserfollow". The dialog is cancelled before
                                    // shareProfile starts its asynchronous profile load, and
                                    // AppUtils.isSearching is set as openUserProfile also does.
                                    switch (position) {
                                        case 0:
                                            dialog.cancel();
                                            shareProfile(getOuterFragment().getContext(), profile, "appuser");
                                            AppUtils.isSearching = true;
                                            break;

                                        case 1:
                                            dialog.cancel();
                                            shareProfile(getOuterFragment().getContext(), profile, "appuserfollow");
                                            AppUtils.isSearching = true;
                                            break;
                                    }
                                }
                            }
                    );
                }

                dialog.show();
                AppHelper.showStatusBar(activity);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*******
         * Build a share link for the profile and open the share sheet
         *
         * @param context Context
         *                - current activity
         * @param profile ThumbnailItem
         *                - profile that is being shared
         */
        private void shareProfile(final Context context, final ThumbnailItem profile, final String path) {

            // The full profile is loaded first by page id, because the link needs the profile id
            // and unique name from UsersDTO. The link is then built and shortened asynchronously,
            // and only the success listener opens the share sheet.
            new ProfileApi2(TAG) {

                @Override
                public void onError() {
                    // Resources are read from the fragment, so the toast is skipped once it is
                    // detached.
                    if (isAdded()) {
                        AppUtils.showLongToast(SearchUsersFragment.this.getResources().getString(R.string.failed_to_download_data), context);
                    }
                }

                @Override
                public void onDataLoaded(Object data) {

                    UsersDTO userInfo = (UsersDTO) data;

                    if (userInfo != null) {
                        String url = "";
                        // The preview title is the shared user's unique name.
                        String source = userInfo.getUniqueName().trim();

                        SettingDTO settingDTO = AppHelper.getSettings(context);
                        String ownerName = settingDTO.getProfileName().toString();
                        String userName = userInfo.getUniqueName().trim();
                        AppHelper.identity(ownerName);
                        // The share sentence names the sender, taken from the stored settings'
                        // profile name, and the shared user's trimmed unique name; it becomes both
                        // the link description and the message text.
                        final String text = ownerName + " shared " + userName + " on Socialapp";

                        // Consolidate the variables
                        url = profile.getPlayerInfo();
                        // A relative avatar path becomes an absolute PNG address. For example
                        // "/abc" loses its leading slash, gains the "userprofileimg/" prefix and
                        // ends as "userprofileimg/abc.png?s=325" on the site host. An absolute
                        // "http" address only gets "?s=200" appended, and a null or empty path
                        // leaves the preview without an image.
                        if (!TextUtils.isEmpty(url) &&
                                !url.startsWith("http")) {
                            if (url.startsWith("/")) {
                                url = url.substring(1);
                            }
                            if (!url.startsWith("userprofileimg")) {
                                url = "userprofileimg/" + url;
                            }
                            url = "https://socialapp.example/" + url + ".png?s=325";
                        } else if (url != null && url.startsWith("http")) {
                            url += "?s=200";
                        }

                        Uri.Builder builder = new Uri.Builder();
                        // The deep link path is the share path chosen in the dialog followed by
                        // the profile id passed through AesCipher.encrypt.
                        builder.scheme("https")
                                .authority("socialapp.example")
                                .appendPath(path)
                                .appendPath(AesCipher.encrypt(userInfo.getProfileId().toString()));

                        // The Android parameters use this app's own package name, so the link
                        // opens in this app where it is installed.
                        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
                        linkBuilder.setLink(builder.build());
                        linkBuilder.setDomainUriPrefix("https://links.socialapp.example");
                        // Open links with this app on Android
                        DynamicLink.AndroidParameters.Builder androidParams = new DynamicLink.AndroidParameters.Builder(context.getApplicationContext().getPackageName());
                        androidParams.setMinimumVersion(617);
                        linkBuilder.setAndroidParameters(androidParams.build());
                        DynamicLink.IosParameters.Builder iosParams = new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID");
                        iosParams.setAppStoreId("YOUR_APP_STORE_ID");
                        linkBuilder.setIosParameters(iosParams.build());
                        // Preview tags for the shared link: the unique name as title, the share
                        // sentence as description, and the avatar image only when an address was
                        // built above.
                        DynamicLink.SocialMetaTagParameters.Builder socialParams = new DynamicLink.SocialMetaTagParameters.Builder();
                        socialParams.setTitle(source);
                        socialParams.setDescription(text);
                        if (!TextUtils.isEmpty(url)) {
                            socialParams.setImageUrl(Uri.parse(url));
                        }
                        linkBuilder.setSocialMetaTagParameters(socialParams.build());

                        // Shortening runs asynchronously. The share intent is sent only from the
                        // success listener, and a failure just prints the stack trace, so the user
                        // sees nothing in that case.
                        Task<ShortDynamicLink> link = linkBuilder.buildShortDynamicLink();
                        link.addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                            @Override
                            public void onSuccess(ShortDynamicLink shortDynamicLink) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                // The shared text is the sentence, a blank line, then the short
                                // link.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + shortDynamicLink.getShortLink().toString());

                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                shareIntent.setType("text/plain");

                                // Launch sharing dialog
                                activity.startActivity(shareIntent);
                            }
                        });

                        link.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }
                        });

                    } else {
                        // A null profile reply is reported with the same failed-download toast as
                        // onError.
                        AppUtils.showLongToast(SearchUsersFragment.this.getResources().getString(R.string.failed_to_download_data), context);
                    }
                }

                @Override
                protected void hideLoading() {
                    // Nothing to do
                }

                @Override
                protected void showLoading() {
                    // Nothing to do
                }
            }.loadUserInfo(profile.getPageId().toString());
        }

        /**
         * Binds one result row. isLiked drives the follow button's label, while the separate
         * getIsT flag drives the follow toggle. Clicking the row opens either the user's own
         * profile or the other-user screen, and the current user's own row gets no follow
         * controls. Each bind installs new click listeners that capture this row's item, replacing
         * those left by a recycled holder.
         */
        @Override
        public void onBindViewHolder(final UserViewHolder holder, int pos) {

            final ThumbnailItem item = items.get(pos);
            new Gson().toJson(item);
            final String userName = item.getAltName();
            AppHelper.identity(userName);
            final String profileName = item.getAltLabel();
            final boolean isFollowing = item.isLiked();
            // The user name
            if (userName != null) {
                AppHelper.identity(userName);
                holder.userName.setText(userName);
            }

            // the profile name
            if (profileName != null) {
                AppHelper.identity(profileName);
                holder.profileName.setText(profileName);
            }

            String followBtnText = "";
            // isLiked only picks the label here; FollowCallback later changes this label from the
            // server reply without updating the item.
            if (isFollowing) {
                followBtnText = SearchUsersFragment.this.getResources().getString(R.string.following);
            } else {
                followBtnText = SearchUsersFragment.this.getResources().getString(R.string.follow);
            }
            holder.followButton.setText(followBtnText);


            // Load the profile avatar
            holder.profileImage.post(new Runnable() {
                @Override
                public void run() {
                    String url = item.getPlayerInfo();
                    if (url != null) {
                        Uri uri = Uri.parse(MediaUtils.buildProfileImageUrl(url));

                        holder.profileImage.setHierarchy(buildImageHierarchy(holder.profileImage.getContext()));
                        holder.profileImage.setImageURI(uri, holder.profileImage.getContext());
                    }
                }
            });

            // Proceed to redirect to my profile if it is me
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // retrieve the stored settings to find out whether the profile belongs to the current user
                    String settingDTO = AppHelper.getPrefString("Settings", "SettingDTO", activity);

                    if (settingDTO != null && !settingDTO.equals("")) {

                        SettingDTO setting = new Gson().fromJson(settingDTO, SettingDTO.class);


                        if (setting != null) {
                            // get the name of the owner of the profile
                            String profileName = setting.getProfileName().trim();

                            // Proceed to redirect to Another User Profile Page
                            if (item.getAltName() == null || !profileName.equals(item.getAltName().trim())) {
                                openUserProfile(item);
                            } else {
                                // Proceed to open my personal profile
                                openMyProfile();
                            }
                        }
                    }
                }
            });

            // Hide the follow controls for the current user
            if (AppUtils.userPrefix.equals(item.getPageId().toString())) {
                holder.followToggle.setText("");
                holder.followToggle.setOnClickListener(null);
                holder.followToggle.setBackgroundColor(Color.TRANSPARENT);
                holder.followButton.setVisibility(View.GONE);
            } else {

                // The toggle's look follows getIsT, and updateFollowButton writes the same flag
                // back to the item.
                if (item.getIsT()) {
                    updateFollowButton(holder.followToggle, item, true);
                } else {
                    updateFollowButton(holder.followToggle, item, false);
                }

                holder.followToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Offline clicks only show a toast. When getIsT is true the click
                        // unfollows, passing the item's channel id with makeFollow false;
                        // otherwise it follows with a null channel id.
                        if (AppUtils.isNetworkAvailable(activity)) {
                            if (item.getIsT()) {
                                toggleFollow("" + item.getPageId(), v, item, item.getChannelId(), false);
                            } else {
                                toggleFollow("" + item.getPageId(), v, item, null, true);
                            }
                        } else {
                            AppUtils.showLongToast(SearchUsersFragment.this.getResources().getString(R.string.please_check_network_and_try_again), activity);
                        }
                    }
                });

                holder.progressBar.setVisibility(View.GONE);
                // The follow button goes through FollowClickListener and FollowCallback instead of
                // toggleFollow, with this holder's progress bar as its loading indicator.
                holder.followButton.setOnClickListener(new FollowClickListener(this, holder, userName, item));

                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOptionsDialog(getOuterFragment().getContext(), item);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Inflates a row without attaching it, since RecyclerView attaches the returned holder
         * itself.
         */
        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_search, parent, false);
            return new UserViewHolder(itemView);
        }

        /**
         * Gives FollowCallback and nested listeners the fragment's isAdded, activity and
         * resources.
         */
        final SearchUsersFragment getOuterFragment() {
            return SearchUsersFragment.this;
        }

        /**
         * Holds the views of a search result row
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView profileImage;
            public TextView userName;
            public TextView profileName;
            public Button followToggle;
            public TextView moreButton;
            public Button followButton;
            public ProgressBar progressBar;

            /**
             * Looks up each row view once per inflated row, so binds reuse them.
             */
            public UserViewHolder(View itemView) {
                super(itemView);

                userName = itemView.findViewById(R.id.tv_user_name);
                profileName = itemView.findViewById(R.id.tv_profile_name);
                profileImage = itemView.findViewById(R.id.iv_profile_image);
                followToggle = itemView.findViewById(R.id.button_follow_toggle);
                followButton = itemView.findViewById(R.id.btn_follow_user);
                progressBar = itemView.findViewById(R.id.progress_follow_user);
                moreButton = itemView.findViewById(R.id.btn_more);
            }
        }
    }


    /**
     * Also passed as the tag of every API call started here.
     */
    final static String TAG = SearchUsersFragment.class.getName();
    /**
     * Cached in onAttach; used to start activities, build dialogs and check the network.
     */
    FragmentActivity activity;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView userRecyclerView;
    private RelativeLayout noUsersLayout;
    private TextView noUsersMessage;
    private ProgressBar loadingBar;
    private TextView noInternetMessage;
    private SearchUsersViewModel viewModel;
    private LifecycleOwner lifecycleOwner;
    /**
     * Starts empty; onCreateView sets it to null, and the observer's TextUtils.isEmpty check
     * treats null and empty alike as "no query".
     */
    private String query = "";
    /**
     * Set only by refreshLanguage while attached; the language checks in searchObserver and
     * showResults read it.
     */
    private String language;


    /**
     * Stores the text in the arguments under "msg".
     */
    public static SearchUsersFragment newInstance(String text) {
        SearchUsersFragment fragment = new SearchUsersFragment();
        String msg = text;

        //set our arguments
        Bundle args = new Bundle();
        args.putString("msg", msg);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reacts to every search result. It needs the views found in onCreateView, which runs before
     * onActivityCreated registers it. With a query, a non-empty container shows the list and the
     * other outcomes show the no-match text. When the container is null and the key is not
     * "failure", no branch runs and the screen keeps its current state. Without a query, every
     * outcome other than a non-empty container shows the search_users hint.
     */
    private Observer<ThumbnailResponse> searchObserver = new Observer<ThumbnailResponse>() {
        @Override
        public void onChanged(ThumbnailResponse profileResponse) {
            String errorMessage = null;

            // Stop the (pull to refresh) indicator animation of the swipe refresh view widget
            // if the user refreshes by swiping down (pull to refresh)
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // The network check comes first and hides everything but the offline message, whatever
            // the response holds.
            if (!AppUtils.isNetworkAvailable(activity)) {
                noInternetMessage.setText(getResources().getString(R.string.connect_to_internet));
                noInternetMessage.setVisibility(View.VISIBLE);
                noUsersLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                userRecyclerView.setVisibility(View.GONE);
                return;
            } else {
                noInternetMessage.setVisibility(View.GONE);
            }

            // Results for a query
            if (!TextUtils.isEmpty(query)) {
                if (profileResponse != null) {
                    // A web-safe key equal to "failure", in any letter case, is read as a failed
                    // search.
                    if (!TextUtils.isEmpty(profileResponse.getWebSafeKey()) &&
                            profileResponse.getWebSafeKey().equalsIgnoreCase("failure")) {
                        refreshLanguage();
                        // English puts the quoted query after the message, while Hindi and Marathi
                        // put it first. Example: en gives <message>"bob", hi gives "bob"
                        // <message>. Any other language uses the English order.
                        errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                        if (language.equals("en")) {
                            errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                        } else if (language.equals("hi")) {
                            errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                        } else if (language.equals("mr")) {
                            errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                        }
                        noUsersMessage.setText(errorMessage);
                        noUsersLayout.setVisibility(View.VISIBLE);
                        userRecyclerView.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                    } else if (profileResponse.getThumbnailContainer() != null && !profileResponse.getThumbnailContainer().isEmpty()) {
                        loadingBar.setVisibility(View.GONE);
                        List<ThumbnailItem> items = profileResponse.getThumbnailContainer();
                        if (items.size() > 0) {
                            removeCurrentUser(items);
                            showResults(items);
                            noUsersLayout.setVisibility(View.GONE);
                            userRecyclerView.setVisibility(View.VISIBLE);
                        }
                    } else if (profileResponse.getThumbnailContainer() != null && profileResponse.getThumbnailContainer().isEmpty()) {
                        // showResults(null) hides noUsersLayout and may set a message of its own,
                        // so the message and visibility set after it must come later to take
                        // effect.
                        refreshLanguage();
                        showResults(null);
                        errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                        if (language.equals("en")) {
                            errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                        } else if (language.equals("hi")) {
                            errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                        } else if (language.equals("mr")) {
                            errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                        }
                        noUsersMessage.setText(errorMessage);
                        noUsersLayout.setVisibility(View.VISIBLE);
                        userRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    refreshLanguage();
                    showResults(null);
                    errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                    if (language.equals("en")) {
                        errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                    } else if (language.equals("hi")) {
                        errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                    } else if (language.equals("mr")) {
                        errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                    }
                    noUsersMessage.setText(errorMessage);
                    noUsersLayout.setVisibility(View.VISIBLE);
                    userRecyclerView.setVisibility(View.GONE);
                }
                return;
            }

            // Results without a query
            if (profileResponse != null) {
                // Without a query, a "failure" key still shows only the search hint.
                if (!TextUtils.isEmpty(profileResponse.getWebSafeKey()) && profileResponse.getWebSafeKey().equalsIgnoreCase("failure")) {
                    userRecyclerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    noUsersLayout.setVisibility(View.VISIBLE);

                    // Show the search hint
                    errorMessage = noUsersMessage.getResources().getString(R.string.search_users);
                    noUsersMessage.setText(errorMessage);
                } else if (profileResponse.getThumbnailContainer() != null && !profileResponse.getThumbnailContainer().isEmpty()) {
                    loadingBar.setVisibility(View.GONE);
                    List<ThumbnailItem> items = profileResponse.getThumbnailContainer();
                    if (items.size() > 0) {
                        removeCurrentUser(items);
                        showResults(items);
                        noUsersLayout.setVisibility(View.GONE);
                        userRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        showResults(null);
                        userRecyclerView.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        noUsersLayout.setVisibility(View.VISIBLE);
                        noUsersMessage.setText(noUsersMessage.getResources().getString(R.string.search_users));
                    }
                } else if (profileResponse.getThumbnailContainer() != null && profileResponse.getThumbnailContainer().isEmpty()) {
                    refreshLanguage();
                    showResults(null);
                    if (language.equals("en")) {
                        errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                    } else if (language.equals("hi")) {
                        errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                    } else if (language.equals("mr")) {
                        errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                    }
                    noUsersMessage.setText(noUsersMessage.getResources().getString(R.string.search_users));
                    noUsersLayout.setVisibility(View.VISIBLE);
                    userRecyclerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                }
            } else {
                refreshLanguage();
                showResults(null);
                if (language.equals("en")) {
                    errorMessage = getResources().getString(R.string.no_users_found_matching) + "\"" + query + "\"";
                } else if (language.equals("hi")) {
                    errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                } else if (language.equals("mr")) {
                    errorMessage = "\"" + query + "\" " + getResources().getString(R.string.no_users_found_matching);
                }
                noUsersMessage.setText(noUsersMessage.getResources().getString(R.string.search_users));
                noUsersLayout.setVisibility(View.VISIBLE);
                userRecyclerView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Round avatar look: a circle crop, center-cropped image, and the blank profile picture as
     * placeholder until the image loads.
     */
    private GenericDraweeHierarchy buildImageHierarchy(Context context) {
        Drawable defaultProfilePicDrawable = context.getResources().getDrawable(R.drawable.blank_profile_picture);
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(context.getResources());
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        hierarchyBuilder.setRoundingParams(roundingParams);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        hierarchyBuilder.setPlaceholderImage(defaultProfilePicDrawable, ScalingUtils.ScaleType.CENTER_CROP);

        return hierarchyBuilder.build();
    }

    /**
     * Keeps the item's getIsT flag in step with the label, so a later rebind of the row shows the
     * same state. true gives the unfollow label on a blue-bordered shape with blue text, and false
     * gives the follow label on a solid blue shape with white text.
     */
    private void updateFollowButton(View view, ThumbnailItem item, boolean isFollowing) {
        if (isFollowing) {
            item.setIsT(true);
            ((Button) view).setText(R.string.button_unfollow);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonshape_blue_border));
            ((Button) view).setTextColor(getResources().getColor(R.color.dodger_blue));
        } else {
            ((Button) view).setText(R.string.button_follow);
            item.setIsT(false);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonshape_blue_solid));
            ((Button) view).setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The extras carry the page id, eid, avatar path, alt name and a search-origin flag; the
     * activity is started from the cached activity.
     */
    private void openUserProfile(ThumbnailItem profile) {
        //initiate intent object
        Intent another = new Intent(activity, AnotherUserProfileViewActivity.class);
        another.putExtra("pId", profile.getPageId());
        another.putExtra("eId", profile.getEid());
        another.putExtra("uImg", profile.getPlayerInfo());
        another.putExtra("uName", profile.getAltName());
        another.putExtra("FROM_SEARCH_USERS_FRAGMENT", true);
        AppUtils.isSearching = true;
        activity.startActivity(another);
    }

    /**
     * Follows or unfollows through SocialApi.createOrDeleteChannel. showLoading disables the
     * clicked view and shows a spinner dialog that cannot be cancelled. onError re-enables the
     * view and dismisses the dialog, while onDataLoaded also updates the button on success.
     * Because the view stays disabled until one of them runs, a second tap cannot start another
     * request meanwhile.
     */
    private void toggleFollow(final String profileid, final View view, final ThumbnailItem item, String channelId, final boolean makeFollow) {

        new SocialApi(TAG) {
            ProgressDialog progressDialog;

            private void initProgressDialog() {
                progressDialog = new ProgressDialog(activity, R.style.MyProgressDialog);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
            }

            @Override
            protected void showLoading() {
                view.setEnabled(false);
                initProgressDialog();
                progressDialog.show();
            }

            @Override
            public void onError() {
                view.setEnabled(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object data) {

                // progressDialog is only created in showLoading.
                progressDialog.dismiss();
                // Stays the message when the response is not successful; a null or empty reply
                // shows no toast at all.
                String resultMsg = getResources().getString(R.string.cannot_connect_to_server);

                view.setEnabled(true);

                if (data != null && !data.equals("")) {
                    ApiResponse resp = (ApiResponse) data;

                    if (resp.getSuccess()) {
                        if (makeFollow) {
                            resultMsg = getResources().getString(R.string.friend_added);

                            // Update Follow Button
                            updateFollowButton(view, item, true);
                        } else {
                            resultMsg = getResources().getString(R.string.friend_removed);

                            // Update Follow Button
                            updateFollowButton(view, item, false);
                        }
                    }
                    // The toast uses the clicked view's context, not the fragment's.
                    final Context c = view.getContext();
                    Toast.makeText(c, resultMsg, Toast.LENGTH_LONG).show();
                }
            }
        }.createOrDeleteChannel(profileid, channelId, makeFollow);
    }

    /**
     * Normalizes the query before searching, for example "  Bob " becomes "bob". A null query is
     * passed through unchanged, which the observer handles as no query.
     */
    public void search(String query) {
        if (query != null) {
            query = query.trim();
            query = query.toLowerCase();
        }

        refreshLanguage();
        setQuery(query);
        // The parameter shadows the field, so the search is sent with the field that setQuery just
        // updated.
        viewModel.searchUsers(this.query);
    }

    /**
     * The observer is removed before it is added, so a repeated call never registers it twice. It
     * is bound to the view lifecycle owner, so results stop arriving once the view is destroyed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lifecycleOwner = getViewLifecycleOwner();
        viewModel.getResults().removeObserver(searchObserver);
        viewModel.getResults().observe(lifecycleOwner, searchObserver);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            activity = getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Provided with this fragment as owner, so the view model and its results belong to this
        // fragment.
        viewModel = new ViewModelProvider(this).get(SearchUsersViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_users, container, false);

        // swipe to refresh view
        swipeRefresh = view.findViewById(R.id.swipe_refresh_users_view);
        // Pull-to-refresh re-runs the current query after refreshing the language.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Show the refresh indicator animation of the swipe refresh view widget.
                swipeRefresh.setRefreshing(true);

                refreshLanguage();
                setQuery(query);

                viewModel.searchUsers(query);
            }
        });

        noUsersLayout = view.findViewById(R.id.no_users_ui);
        noUsersMessage = view.findViewById(R.id.tv_no_users_message);
        userRecyclerView = view.findViewById(R.id.rv_user_search_recyclerview);
        loadingBar = view.findViewById(R.id.pbar_loading_bar);
        noInternetMessage = view.findViewById(R.id.tv_no_internet_message);

        // The language is read before the first search so the observer's message choice has a
        // value; a null query makes the first results take the no-query branch.
        refreshLanguage();
        setQuery(null);
        viewModel.searchUsers(query);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume resets the message text to the search hint and hides the loading bar; a later
     * result may replace both.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetSearchHeader();
    }

    /**
     * With null items it hides both the list and the message layout, and for a non-empty query
     * sets a not-found message, "<text>'bob'" in English order or "'bob' <text>" for hi and mr.
     * With items it replaces the adapter rather than updating the old one.
     */
    private void showResults(List<ThumbnailItem> items) {
        userRecyclerView.setVisibility(View.GONE);

        if (items == null) {
            if (!"".equals(query)) {
                String errorMessage = activity.getResources().getString(R.string.search_negative_msg) + "'" + query + "'";
                if (language.equals("en")) {
                    errorMessage = activity.getResources().getString(R.string.search_negative_msg) + "'" + query + "'";
                } else if (language.equals("hi")) {
                    errorMessage = "'" + query + "' " + activity.getResources().getString(R.string.search_negative_msg);
                } else if (language.equals("mr")) {
                    errorMessage = "'" + query + "' " + activity.getResources().getString(R.string.search_negative_msg);
                }
                noUsersMessage.setText(errorMessage);
            }
            noUsersLayout.setVisibility(View.GONE);
            userRecyclerView.setVisibility(View.GONE);
        } else {
            userRecyclerView.setVisibility(View.VISIBLE);
            noUsersLayout.setVisibility(View.GONE);

            // Without an activity the list is made visible but no adapter or layout manager is
            // set.
            if (activity != null) {
                // The keyboard is hidden only when this fragment is marked visible to the user.
                if (this.getUserVisibleHint()) {
                    AppHelper.hideKeyboardAndClearFocus(activity);
                }

                UserSearchAdapter adapter = new UserSearchAdapter(items);

                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

                userRecyclerView.setLayoutManager(layoutManager);
                userRecyclerView.setItemAnimator(new DefaultItemAnimator());
                userRecyclerView.setAdapter(adapter);
                userRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
    * Remove the current user from the list.
    * */
    private void removeCurrentUser(List<ThumbnailItem> items) {
        // Changes the given list in place, so the response's own container loses the matching
        // rows. Integer.parseInt runs once per item and throws if AppUtils.userPrefix is not a
        // decimal integer.
        Iterator<ThumbnailItem> it = items.listIterator();
        while (it.hasNext()) {
            if (it.next().getPageId() == Integer.parseInt(AppUtils.userPrefix)) {
                it.remove();
            }
        }
    }

    /**
     * Stores the value as given, null included; search is the only caller that trims and
     * lowercases it.
     */
    private void setQuery(String query) {
        this.query = query;
    }

    private void openMyProfile() {
        Intent i = new Intent(activity, ProfileActivity.class);
        // REORDER_TO_FRONT brings an existing ProfileActivity forward instead of stacking a new
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /*
    *   Show the search hint and hide the loading bar.
    * */
    private void resetSearchHeader() {
        String headerTitle = "";
        // Both views may still be null when this runs before onCreateView, so each is checked
        // first.
        if (noUsersMessage != null) {
            headerTitle = noUsersMessage.getResources().getString(R.string.search_users);
            noUsersMessage.setText(headerTitle);
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh current language
     */
    private void refreshLanguage() {
        // While detached the previous value is kept, since no context is available.
        if (isAdded()) {
            language = AppHelper.getSelectedLanguage(getContext());
        }
    }
}
