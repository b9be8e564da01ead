package com.welderex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.ui.FriendListFragment2;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import java.lang.ref.WeakReference;

/**
 * Activity used to create a new group or to invite friends to an existing
 * group.
 */
public class CreateGroupActivity extends MyFeedsReplyActivity
		implements
			View.OnClickListener {

	// indicates whether we came from GroupDetailsActivity
	private boolean isFromGroupDetails = false;

	private String profileIds = null;
	private Long groupId = null;
	private FriendListFragment2 friendsFragment = null;
	private CreateGroupActivity self;

	/**
	 * Holds the activity weakly and skips the login check if the screen is already finishing.
	 */
	private static class LoadUserIdTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<CreateGroupActivity> activityRef;

		LoadUserIdTask(CreateGroupActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			CreateGroupActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				WelderexHelper.ensureLoggedIn(activity);
			}
			return null;
		}
	}

	/*
	 * When we come from GroupDetailsActivity, the bundle will contain the
	 * following: a) the groupId of which group is being invited (this is
	 * needed) b) the currently-invited profileIds (so we don't re-select these
	 * when showing the list)
	 */
	private void readArguments(Bundle args) {
		// Any non-null extras must carry a numeric "groupId". A missing or non-numeric value makes
		// Long.parseLong throw. This must run after setContentView, since it looks up the name
		// field.
		if (args != null) {
			this.groupId = Long.parseLong(args.getString("groupId"));
			this.isFromGroupDetails = args.getBoolean("isFromGroupDetailsActivity");
			this.profileIds = args.getString("profileIds");
			if (isFromGroupDetails) {
				EditText editText = (EditText) findViewById(R.id.group_name_txt);
				editText.setVisibility(View.GONE);
			}
		}
	}

	private void inviteFriends() {
		if (friendsFragment != null) {
			friendsFragment.createGroup(groupId);
		}
	}

	private void createGroup() {
		EditText editText = (EditText) findViewById(R.id.group_name_txt);
		if (editText != null && friendsFragment != null) {
			String groupName = editText.getText().toString();
			// Whitespace-only names are rejected, but the name is passed on untrimmed.
			if (!groupName.trim().equals("")) {
				friendsFragment.createGroupWithName(groupName);
			} else {
				Resources rs = editText.getResources();
				AppUtils.showLongToast(rs.getString(R.string.groupNameError),
						self);
			}
		}
	}

	private void closeScreen() {
		finish();
	}

	/**
	 * This function is used to display the fragment that lists the friends
	 * 
	 */
	private void showFriendsFragment() {
		// ft is used to perform all fragment specific actions
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// display the fragment that fetches the friends
		friendsFragment = new FriendListFragment2();
		friendsFragment.setApiUrl("api/channelApi/getchannel?client=android&eId=");
		friendsFragment.setRefreshingFlag(false);
		// Arguments are set only in invite mode, so the fragment gets none when creating a new
		// group.
		if (isFromGroupDetails) {
			Bundle args = new Bundle();
			args.putString("profileIds", profileIds);
			args.putBoolean("isFromGroupDetailsActivity", isFromGroupDetails);
			friendsFragment.setArguments(args);
		}

		ft.replace(R.id.group_frame_friends, friendsFragment, "creategroup");
		ft.commit();
	}

	private void readIntentExtras() {
		readArguments(getIntent().getExtras());
	}

	// sets the result and closes the screen
	public void finishWithResult(boolean isSuccess) {
		if (isSuccess) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	}

	@Override
	/** 
	 * Called when the activity has detected the user's press
	 * of the back key. Hides the participant list if it is shown, otherwise
	 * closes the screen.
	 */
	public void onBackPressed() {
		WelderexHelper.hideKeyboardAndClearFocus(this);

		// Back first hides the participant list if it is visible, and only closes the screen on a
		// second press.
		View participantsListWrapper = findViewById(R.id.participant_holder);
		if (participantsListWrapper != null && participantsListWrapper.isShown()) {
			participantsListWrapper.setVisibility(View.GONE);
		} else {
			closeScreen();
		}
	}

	/** 
	 * This method is called when user clicks on UI.
	 * get the ID of the UI ele that was clicked and then perform appropriate
	 * action
	 * 
	 */
	public void onClick(View v) {
		super.onClick(v);
		// hide any extended UI which needs to be hidden
		WelderexHelper.hideKeyboardAndClearFocus(this);

		int id = v.getId();
		switch (id) {
			case R.id.go_back_fromGroup :
				closeScreen();
				break;
			// Has no break and falls through to default, which only breaks.
			case R.id.create_group_button :
				if (isFromGroupDetails) {
					inviteFriends();
				} else {
					createGroup();
				}
			default :
				break;
		}
	}

	@Override
	/** 
	 * Called when the activity is first created. We can inflate all our views
	 * and assign values here
	 * 
	 * @param savedInstanceState
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creategroup);
		// Must be set before anything shows a toast, because createGroup passes self.
		self = this;
		// read the data that this activity received from the previous
		// activity/fragment
		readIntentExtras();
		TextView close = (TextView) findViewById(R.id.go_back_fromGroup);
		close.setOnClickListener(this);
		close = (TextView) findViewById(R.id.create_group_button);
		close.setOnClickListener(this);

		// The user prefix is loaded in the background. The friends fragment is shown without
		// waiting for it.
		if (AppUtils.userPrefix == null || "".equals(AppUtils.userPrefix)) {
			(new LoadUserIdTask(this)).execute();
		}

		// show contacts tab
		showFriendsFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
		// getIntent now returns the new Intent, but its extras are not reread here.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case -11 :
				// Only the first grant result is checked.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					MediaUtils.setMaxBrightness(self, -11);
				break;
			default :
				break;
		}
	}

	/** 
	 * When the activity comes back to focus, do the following
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

}
