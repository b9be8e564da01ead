/*
 * Backs the text poster screen of MyFeedsReplyActivity. onCreateView inflates the poster layout,
 * casts the host activity and reads the "user" ThumbnailItem from the arguments. It then looks up
 * the ShareHelperFragment the activity holds under share_helper_handler and gives it a
 * MediaDescriptor built here. showPoster is called separately to put a SocialSelectorFragment into
 * its container and mark the fragment initialized; setOptions swaps in the shared JSON options
 * object.
 */
package com.welderex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welderex.custom.ActivityHelper;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.ShareHelperFragment;
import com.welderex.custom.SocialSelectorFragment;
import com.welderex.custom.TimerFragment;
import com.welderex.custom.loader.MediaDescriptor;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welderex.feed2.ThumbnailItem;

/**
 * Fragment holding the text poster: the message input, the social selector and the share helper.
 */
public class PosterFragment extends TimerFragment
{
	/**
	 * Read from the "user" argument in onCreateView; null when the arguments lack it.
	 */
	public ThumbnailItem postUser;
	public ThumbnailItem currentUser;

	/** The message input */
	public EditText messageInput;

	// Set once the social selector has been shown
    protected boolean initialized = false;

	// Share Helper
	public ShareHelperFragment shareHelper;

	// Activity reference
	MyFeedsReplyActivity activity;
	JsonObject sharedOptions = new JsonObject();
	protected JsonParser sharedState = new JsonParser();

	String shareText = "";

	/**
	 * Inits the share helper.
	 */
	private void initShareHelper()
	{
		// The share helper fragment must already be in the activity's fragment manager when
		// onCreateView runs; the cast throws ClassCastException if a fragment of another type sits
		// there.
		shareHelper = (ShareHelperFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.share_helper_handler);
		shareHelper.shareContent = new MediaDescriptor()
		{

			@Override
			public String getTitle() {
				// The title is shareText when WelderexHelper.isLongEnough accepts it, otherwise
				// the post user's event type, which needs postUser to be non-null.
				if (WelderexHelper.isLongEnough(shareText)){
					return shareText;
				}
				else {
					return postUser.getEventType();
				}
			}

			@Override
			public String getUrl() {
				return null;
			}


			@Override
			public String getDescription() {
				return null;
			}
		};
	}

	protected void bindViews(View view)
	{
		messageInput = (EditText) view.findViewById(R.id.tvMessage);
		LinearLayout llTv = (LinearLayout) view.findViewById(R.id.llMessageAndThumbnail);
	}

	public void showPoster(FragmentManager fragmentManger)
	{

		FragmentTransaction transaction = fragmentManger.beginTransaction();

		transaction.replace(R.id.social_switch_textPoster,
				new SocialSelectorFragment(AppUtils.userPrefix, this),
				SocialSelectorFragment.class.getSimpleName());
		try {
			// Allowing state loss lets the commit go through after the activity has saved its
			// state; an IllegalStateException is caught and printed, and initialized is set to
			// true either way.
			transaction.commitAllowingStateLoss();
		}
		catch(IllegalStateException e){
			e.printStackTrace();
		}
		this.initialized = true;
	}

	public void setOptions(JsonObject params) {
		this.sharedOptions = params;
	}

	// ////// On Activity Created............. /////////
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs the base onCreate again with the same state
		super.onCreate(savedInstanceState);

	}

	// ////////// On Configuration Changed............. ///////////
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int keyboardHidden = newConfig.keyboardHidden;
	}

	// ///////////// On Create View............. //////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the main layout.
		View view = inflater.inflate(R.layout.poster, container, false);

		// The host must be a MyFeedsReplyActivity, or this cast throws ClassCastException.
		activity = (MyFeedsReplyActivity) this.getActivity();

		// Grab bundle and get the user
		Bundle bundle = this.getArguments();
		postUser = (ThumbnailItem) (bundle != null ? bundle.get("user") : null);

		bindViews(view);
		new ActivityHelper(activity);

		initShareHelper();

		// Places the cursor after any text already in the input.
		messageInput.setSelection(messageInput.getText().length());

		return view;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
}
