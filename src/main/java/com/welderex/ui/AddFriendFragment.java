/*
 * Lets the user search other users by text, list the matches with follow buttons, and share an
 * invite link to their own profile. Typing keeps the text in searchText; the search button, or
 * Enter, sends it through SocialApi.searchUsers, and the response goes to showSearchResults, which
 * builds a FriendsAdapter or shows the hint or a no-match message. Each row's button calls
 * toggleFollow, whose callback redraws the row through updateFollowButton and flags
 * FriendListFragment to refresh. Searching and the own-row check read AppUtils.userPrefix, and the
 * fragment calls WelderexHelper.ensureLoggedIn, in the background or before a search, while that
 * value is empty.
 */
package com.welderex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.ImageViewFloatingActivity;
import com.welderex.api.SocialApi;
import com.welderex.custom.TimerFragment;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.List;

public class AddFriendFragment extends TimerFragment {
	private static final String TAG = AddFriendFragment.class.getName();
	Context context;

	Activity activity;

	/**
	 * Inflated once in onCreateView and kept, so a later onCreateView returns the same tree with
	 * its listeners and fields already set.
	 */
	View rootView;
	RelativeLayout hintLayout;
	String searchUrl = null;
	/**
	 * Latest text of the search box, written by the TextWatcher, which replaces null with empty.
	 * Empty means there is nothing to search.
	 */
	private String searchText = "";
	private ProgressBar progressBar;
	private EditText searchEditText = null;
	private RecyclerView friendsList = null;

	/**
	 * Runs ensureLoggedIn off the UI thread. The fragment is held weakly so a pending task does
	 * not keep it alive; if it has been collected, the task does nothing.
	 */
	private static class ProfileLoadTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<AddFriendFragment> fragmentRef;

		ProfileLoadTask(AddFriendFragment fragment) {
			this.fragmentRef = new WeakReference<AddFriendFragment>(fragment);
		}
		@Override
		protected Void doInBackground(Void... params) {
			AddFriendFragment fragment = fragmentRef.get();
			if (fragment == null) return null;
			WelderexHelper.ensureLoggedIn(fragment.context);
			return null;
		}
	}

	/**
	 * Circular avatar hierarchy: the loaded image is center-cropped, and the launcher icon,
	 * stretched to fit, shows until it arrives.
	 */
	private GenericDraweeHierarchy buildPlaceholderHierarchy(Context context) {
		Drawable placeholder = context.getResources().getDrawable(R.drawable.ic_launcher);
		GenericDraweeHierarchyBuilder gb = new GenericDraweeHierarchyBuilder(context.getResources());
		com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
		roundingParams.setRoundAsCircle(true);
		gb.setRoundingParams(roundingParams);
		gb.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		gb.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.FIT_XY);
		return gb.build();
	}

	/**
	 * Hands the link as plain text to any app that accepts ACTION_SEND.
	 */
	private void shareUri(Uri popUri) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, popUri.toString());
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/**
	 * Keeps the item's follow flag and the button's look in step, so a later click reads the right
	 * state. Followed rows show unfollow on a blue border; others show follow on solid blue.
	 */
	private void updateFollowButton(View view, ThumbnailItem item, boolean isToBeFollowed) {
		if (isToBeFollowed) {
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
	 * Sends a follow (isToBeFollowed true, no channel id) or unfollow (false, with the item's
	 * channel id) request. The button is disabled while the request runs and re-enabled by either
	 * callback.
	 */
	private void toggleFollow(String pageId, final View view, final ThumbnailItem item, String siteId, final boolean isToBeFollowed) {
		SocialApi socialApi = new SocialApi(TAG) {
			ProgressDialog dialog;
			
			private void createProgressDialog() {
				// Built from the fragment's activity, with cancel off, so the user cannot dismiss
				// the spinner while the request runs.
				dialog = new ProgressDialog(activity, R.style.MyProgressDialog);
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				dialog.setMessage("Please wait");
			}

			@Override
			public void onError() {
				if(dialog != null) {
					dialog.dismiss();
				}
				view.setEnabled(true);
			}

			@Override
			protected void showLoading() {
				view.setEnabled(false);
				createProgressDialog();
				dialog.show();
			}
	
			@Override
			protected void hideLoading() {
	
			}

			@Override
			public void onDataLoaded(Object dataFromServer) {
				dialog.dismiss();
				view.setEnabled(true);
				String toastMsg = getResources().getString(R.string.cannot_connect_to_server);
				
				// A null or empty-string response gives no toast and leaves the button as it was;
				// any other response is treated as an ApiResponse.
				if (dataFromServer != null && !dataFromServer.equals("")) {
					ApiResponse apiResponse = (ApiResponse) dataFromServer;
					// Only a successful response changes the item and button. An unsuccessful one
					// still toasts, using the cannot-connect message set above.
					if (apiResponse.getSuccess()) {
						boolean refreshNeeded = true;
						if (isToBeFollowed) {
							updateFollowButton(view, item, true);
							toastMsg = "Friend Added";
						} else {
							updateFollowButton(view, item, false);
							toastMsg = "Friend Removed";
						}
						// Marks the friend list to reload on its next resume, since the set of
						// friends changed.
						FriendListFragment.setRefreshOnResume(refreshNeeded);
					}

					Toast.makeText(view.getContext(),toastMsg, Toast.LENGTH_LONG).show();
				}
			}
		};
		socialApi.createOrDeleteChannel(pageId, siteId, isToBeFollowed);
	}

	/**
	 * Shared by the search callback and the TextWatcher. A null list means no results: the list
	 * stays hidden and either the hint (empty search text) or a no-match message quoting the text
	 * is shown.
	 */
	private void showSearchResults(List<ThumbnailItem> friendsItems) {
		friendsList = (RecyclerView) rootView.findViewById(R.id.recycler_view_freinds_list);
		friendsList.setVisibility(View.INVISIBLE);
		RelativeLayout wrapper = (RelativeLayout) rootView.findViewById(R.id.rl_item);
		TextView tvNegativeMsg = (TextView) rootView.findViewById(R.id.tv_negative_msg);
		if (tvNegativeMsg.isShown()) {
			tvNegativeMsg.setVisibility(View.INVISIBLE);
		}

		// Clears the rl_item container on every call, with or without results.
		wrapper.removeAllViews();
		if (friendsItems == null) {
			if ("".equals(searchText)) {
				hintLayout.setVisibility(View.VISIBLE);
			} else {
				hintLayout.setVisibility(View.GONE);
				tvNegativeMsg.setText(activity.getResources().getString(R.string.search_negative_msg) + "'" + searchText + "'");
				tvNegativeMsg.setVisibility(View.VISIBLE);
			}
			return;
		}

		// Results exist: hide the keyboard and hint, then attach a fresh adapter each time rather
		// than updating the old one.
		WelderexHelper.hideKeyboard(searchEditText);
		hintLayout.setVisibility(View.GONE);

		FriendsAdapter mAdapter = new FriendsAdapter(friendsItems);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
		friendsList.setLayoutManager(mLayoutManager);
		friendsList.setItemAnimator(new DefaultItemAnimator());
		friendsList.setAdapter(mAdapter);
		friendsList.setVisibility(View.VISIBLE);
	}

	// Turns a stored profile picture path into an absolute image URL; facebook URLs are kept as they are
	private static String normalizeProfileImageUrl(String profPicURL) {
		// Profile image URLs that contain facebook are returned untouched.
		if (profPicURL.contains("facebook")) {
			return profPicURL;
		}
		// A path without userprofileimg keeps only its last segment under the fixed host's
		// userprofileimg folder; for example, a path ending in /abc.jpg becomes that host plus
		// /userprofileimg/abc.jpg.
		if (!profPicURL.contains("userprofileimg")) {
			String[] pathParts = profPicURL.split("/");
			profPicURL = "https://app.example//userprofileimg/" + pathParts[pathParts.length - 1];
		}

		// With two or more "data" pieces, only the text after the last one is kept, under
		// /userprofileimg. For example, "/userprofileimg/data/a/data/b.jpg" splits into three
		// parts and becomes "/userprofileimg/b.jpg".
		String[] split = profPicURL.split("data");
		if (split.length > 2) {
			profPicURL = split[split.length - 1];
			profPicURL = "/userprofileimg" + profPicURL;
		}

		// Collapses each double slash to one, then puts back the double slash after http: or
		// https:, which the first replace had also collapsed.
		return profPicURL.replace("//", "/").replace("http:/", "http://").replace("https:/", "https://");
	}

	private void inviteFriends() {
		shareProfileInvite();
	}

	public void shareProfileInvite() {
		// Builds the share preview from the stored settings: title is the greeting plus the full
		// profile name, description is the add-me text plus the first space-separated word of the
		// name.
		SettingDTO settingDTO = WelderexHelper.getSettings(activity);
		String profileName = settingDTO.getProfileName().trim();
		String yeahLocal = activity.getResources().getString(R.string.hey_there);
		WelderexHelper.identity(profileName);
		String preFilledTitle = yeahLocal + " " + profileName;

		String add = activity.getResources().getString(R.string.add_me_on_welderex);
		String firstName = profileName.split(" ")[0];
		WelderexHelper.identity(firstName);
		String preFilledDescription = add + " " + firstName;

		String imageURL = settingDTO.getProfPicURL();
		imageURL = normalizeProfileImageUrl(imageURL);
		// For example, ".../abc.jpg" becomes ".../abc.jpg?s=200"; a URL already ending in s=200 is
		// left as is.
		if (!imageURL.endsWith("s=200")) {
			imageURL += "?s=200";
		}

		// The long link points at an appuser path whose last segment is AesCipher.encrypt applied
		// to AppUtils.userPrefix.
		Uri.Builder builder1 = new Uri.Builder();
		builder1.scheme("https")
				.authority("app.example")
				.appendPath("appuser")
				.appendPath(AesCipher.encrypt(AppUtils.userPrefix));


		// Wraps the long link in a Firebase dynamic link with Android, iOS and social preview
		// settings, then asks for a short link asynchronously.
		com.google.firebase.dynamiclinks.DynamicLink.Builder linkBuilder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance()
				.createDynamicLink();

		linkBuilder.setLink(builder1.build());
		linkBuilder.setDomainUriPrefix("https://links.app.example");

		com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder androidParams = new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder(getContext().getApplicationContext().getPackageName());
		androidParams.setMinimumVersion(596);
		linkBuilder.setAndroidParameters(androidParams.build());
		com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder iosParams = new com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID");
		iosParams.setAppStoreId("APP_STORE_ID");
		linkBuilder.setIosParameters(iosParams.build());

		com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder socialParams = new com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder();
		socialParams.setTitle(preFilledTitle);
		socialParams.setImageUrl(Uri.parse(imageURL));
		socialParams.setDescription(preFilledDescription);

		linkBuilder.setSocialMetaTagParameters(socialParams.build());

		Task<com.google.firebase.dynamiclinks.ShortDynamicLink> shortLinkTask = linkBuilder
				.buildShortDynamicLink();

		// On success the short link is shared through shareUri; on failure the stack trace is
		// printed and a could-not-be-shared toast appears.
		shortLinkTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
			@Override
			public void onSuccess(com.google.firebase.dynamiclinks.ShortDynamicLink shareDynamicLinkResult) {
				shareUri(shareDynamicLinkResult.getShortLink());
			}
		});
		shortLinkTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				e.printStackTrace();
				AppUtils.showLongToast(getResources().getString(R.string.profile_could_not_be_shared), getContext());
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Invite shares the profile link. Search does nothing when the text is empty.
		if (view.getId() == R.id.btn_invite) {
			inviteFriends();
		} else if (view.getId() == R.id.btn_search) {
			if (searchText == null || "".equals(searchText)) {
				return;
			}
			final View v = view;
			v.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);

			// With no user prefix yet, ensureLoggedIn is called first; if the prefix is still
			// empty afterwards, the spinner and button are restored and no request is sent.
			if (AppUtils.userPrefix == null || AppUtils.userPrefix.equals("")) {
				WelderexHelper.ensureLoggedIn(v.getContext());
			}
			if (AppUtils.userPrefix == null || AppUtils.userPrefix.equals("")) {
				progressBar.setVisibility(View.GONE);
				v.setEnabled(true);
				return;
			}

			// Spaces are sent as %20. If the text starts with @, every @ is also removed.
			String searchText_ = searchText;
			// For example, "@jo hn" becomes "@jo%20hn" and then "jo%20hn".
			if (searchText.contains(" ")) {
				searchText_ = searchText.replace(" ", "%20");
			}
			if (searchText.startsWith("@")) {
				searchText_ = searchText_.replaceAll("\\@", "");
			}

			// Progress and loading are driven here rather than in showLoading and hideLoading:
			// onError and every onDataLoaded path hide the spinner and re-enable the button.
			SocialApi socialApi = new SocialApi(TAG) {
				@Override
				public void onError() {
					progressBar.setVisibility(View.GONE);
					v.setEnabled(true);

				}

				@Override
				protected void showLoading() {
				}

				@Override
				protected void hideLoading() {
				}

				@Override
				public void onDataLoaded(Object dataFromServer) {
					if (dataFromServer != null) {
						ThumbnailResponse thumbnailResponse = (ThumbnailResponse) dataFromServer;
						List<ThumbnailItem> friendsItems = thumbnailResponse.getThumbnailContainer();
						// A non-empty list is shown. An empty list clears the results and toasts
						// that no user matched; a null response only clears them.
						if(friendsItems.size() >0){
							if (friendsItems.size() > 0) {
								showSearchResults(friendsItems);
							}
						}
						else{
							showSearchResults(null);
							AppUtils.showLongToast("No "+ "user" + " found with this unique code", activity);
						}
					} else {
						showSearchResults(null);
					}
					progressBar.setVisibility(View.GONE);
					v.setEnabled(true);
				}
			};
			socialApi.searchUsers(searchText_);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The view is built only on the first call; later calls skip all setup and return the
		// cached view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.add_new_friend, container, false);
			activity = this.getActivity();
			context = activity;
			// An optional url argument replaces the default search path.
			Bundle bundle = this.getArguments();
			if (bundle != null) {
				this.searchUrl = bundle.getString("url");
			}
			if (searchUrl == null)
				searchUrl = "api/profileapi/searchuser?client=android&name=";

			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMypost);
			TextView tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);
			String username = WelderexHelper.getSettings(activity).getUserName();
			// Appends the user's name in bold to the layout's own message text, parsed as HTML.
			tvMsg.setText(Html.fromHtml(tvMsg.getText() + " <b>" + username + "</b>"));
			hintLayout = (RelativeLayout) rootView.findViewById(R.id.rl_hint);

			Button btnInvite = (Button) rootView.findViewById(R.id.btn_invite);
			btnInvite.setText(btnInvite.getText() + " " + getResources().getString(R.string.share_uniquename));
			btnInvite.setOnClickListener(this);
			searchEditText = (EditText) rootView.findViewById(R.id.text_post_event_search);

			// Starts the background login only when no user prefix is known yet.
			if (AppUtils.userPrefix == null || "".equals(AppUtils.userPrefix)) {
				new ProfileLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			final Button searchButton = (Button) rootView.findViewById(R.id.btn_search);
			searchButton.setOnClickListener(this);

			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable text) {
					if (text != null) {
						searchText = text.toString();
					}
					if(searchText == null){
						searchText = "";
					}
					// Clearing the box resets the screen to the hint through
					// showSearchResults(null).
					if(searchText.equals("")){
						showSearchResults(null);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});

			// Enter runs the search through the button's click handler, then drops focus and hides
			// the keyboard.
			searchEditText.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						searchButton.callOnClick();
						searchEditText.clearFocus();
						WelderexHelper.hideKeyboard(v);
					}
					// Returning false leaves the key event unconsumed, so the box still gets its
					// normal handling.
					return false;
				}
			});
		}
		return rootView;
	}

	/**
	 * Adapts the search results to rows, each with name, label, avatar and follow button; it holds
	 * the list it was given, and its size is the row count.
	 */
	private class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {

		List<ThumbnailItem> items = null;

		public FriendsAdapter(List<ThumbnailItem> items){
			this.items = items;
		}

		@Override
		public FriendViewHolder onCreateViewHolder(ViewGroup parent,
												   int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.search_user_item, parent, false);
			FriendViewHolder vh = new FriendViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(final FriendViewHolder holder, int position) {
			// Null name and label are handled differently: a null name leaves the old text in the
			// recycled row, while a null label clears it.
			final ThumbnailItem item = items.get(position);
			String name = item.getAltName();
			String otherlabel = item.getAltLabel();

			if(name != null){
				WelderexHelper.identity(name);
				holder.nameText.setText(name);
			}
			if(otherlabel != null) {
				WelderexHelper.identity(otherlabel);
				holder.uniqueNameText.setText(otherlabel);
			}
			else
				holder.uniqueNameText.setText("");

			// Avatar work is posted to the view's message queue, so it runs after this bind call
			// returns.
			holder.avatarView.post(new Runnable() {
				@Override
				public void run() {
					String fbUserId = item.getPlayerInfo();
					// The avatar URL is built from getPlayerInfo; when that is null no new image
					// or hierarchy is set.
					if (fbUserId != null) {
						String buildFbProfileImageUrl = MediaUtils.buildProfileImageUrl(fbUserId);
						Uri uri1 = Uri.parse(buildFbProfileImageUrl);
						holder.avatarView.setHierarchy(buildPlaceholderHierarchy(holder.avatarView.getContext()));
						holder.avatarView.setImageURI(uri1, holder.avatarView.getContext());
					}


					// Tapping the avatar opens ImageViewFloatingActivity with the same built URL
					// in the url extra.
					holder.avatarView.setOnClickListener(new View.OnClickListener() {
												   @Override
												   public void onClick(View v) {
													   String uri1 = MediaUtils.buildProfileImageUrl(item.getPlayerInfo());
													   Intent intent = new Intent(activity, ImageViewFloatingActivity.class);
													   intent.putExtra("url", uri1);
													   startActivity(intent);
												   }
											   }
					);

				}
			});
			// The row whose page id matches the current user's prefix gets an empty, transparent
			// button with no click handler, so users cannot follow themselves.
			if(AppUtils.userPrefix.equals(item.getPageId().toString())){
				holder.followButton.setText("");
				holder.followButton.setOnClickListener(null);
				holder.followButton.setBackgroundColor(Color.TRANSPARENT);
			}
			else{
				// The button is redrawn from the item's saved flag, so recycled rows show the
				// right state.
				updateFollowButton(holder.followButton, item, item.getIsT()?true:false);
				holder.followButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a network only a toast is shown. Otherwise a followed item is
						// unfollowed with its channel id and an unfollowed one is followed.
						if (AppUtils.isNetworkAvailable(activity)) {
							if (item.getIsT()) {
								toggleFollow("" + item.getPageId(), v, item, item.getChannelId(), false);
							} else {
								toggleFollow("" + item.getPageId(), v, item, null, true);
							}
						} else {
							AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), activity);
						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Caches the four row views looked up once per inflated row.
		 */
		public class FriendViewHolder extends RecyclerView.ViewHolder {
			public TextView nameText;
			public TextView uniqueNameText;
			public Button followButton;
			public SimpleDraweeView avatarView;

			public FriendViewHolder(View v) {
				super(v);
				nameText  = (TextView) v.findViewById(R.id.tvprofName);
				followButton = (Button) v.findViewById(R.id.button_follow_toggle);
				avatarView  = (SimpleDraweeView) v.findViewById(R.id.ivprofPic);
				uniqueNameText = (TextView) v.findViewById(R.id.tvUniqueName);
			}
		}
	}
}
