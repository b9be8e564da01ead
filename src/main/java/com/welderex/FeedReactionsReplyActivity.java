/*
 * Shows the reply options for one selected feed item and hands the media work to a single
 * controller. onCreate reads the item and any event details from saved state or from the launching
 * intent. It then builds one ReactionMediaLauncher and starts a video or image download for the
 * item. Reply opens CreatorActivity through openCreator, while react and review only set the
 * controller's two reply flags. An optional JSON reply type can click one of the three buttons
 * automatically. Pause, resume and destroy are passed on to the same controller.
 */
package com.welderex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppLog;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedReactionsReplyActivity extends MyFeedsReplyActivity {
	private ThumbnailItem thumbDto;
	private boolean reactionSelected = false;
	private EventsDataDTO eventDetails = null;
	private MyFeedsReplyActivity context;
	private ReactionMediaLauncher reactionController = null;
	private LinearLayout replyButton, reactButton, reviewButton, replyContainer;
	private TextView backButton;
	private boolean reviewMode;
	private boolean paused = false;
	private String replyType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_reactions_reply);

		context = this;
		replyContainer = (LinearLayout) findViewById(R.id.ll_reply_container);
		replyButton = (LinearLayout) findViewById(R.id.btn_reply);
		reactButton = (LinearLayout) findViewById(R.id.btn_react);
		reviewButton = (LinearLayout) findViewById(R.id.btn_review);
		reactionSelected = false;

		backButton = (TextView) findViewById(R.id.btn_back);

		TextView replyLabel = (TextView) findViewById(R.id.tv_reply), reactLabel = (TextView) findViewById(R.id.tv_react), reviewLabel = (TextView) findViewById(R.id.tv_review);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle extras;
		// Saved state is checked before the intent, so a recreated activity reuses what
		// onSaveInstanceState stored under the same keys; extras keeps whichever bundle was found.
		if ((extras = savedInstanceState) != null || (extras = getIntent().getExtras()) != null) {
			thumbDto = (ThumbnailItem) extras.get("selectedFeedReactionThumbDTO");
		}
		if (thumbDto != null) {
			// Items whose con type is "i" offer only the reply button; react and review become
			// invisible but still take up their space.
			if (thumbDto.getConType().equals("i")) {
				reviewButton.setVisibility(View.INVISIBLE);
				reactButton.setVisibility(View.INVISIBLE);
			}
			// Event details are read only for initialized items; otherwise eventDetails stays null
			// when the controller is built.
			if (thumbDto.isInitialized()) {
				eventDetails = (EventsDataDTO) extras.get("eventDetailsDTO");
			}
		}

		// The controller is built before the click listeners so that react and review always reach
		// an existing instance; it is created with both flags false.
		reactionController = getController(eventDetails, thumbDto);
		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCreator(thumbDto.getEventId(), thumbDto.getParId(), false, thumbDto.isInitialized());
			}
		});

		reactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reactionSelected = true;
				reviewMode = false;
				reactionController.setReplyFlags(reactionSelected, reviewMode);
			}
		});

		reviewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reactionSelected = true;
				reviewMode = true;
				reactionController.setReplyFlags(reactionSelected, reviewMode);
			}
		});

		// The download type follows the item's media type; paused is set by onPause and cleared by
		// onResume.
		if (thumbDto != null) {
			if (thumbDto.isVideo()) {
				if (!paused) {
					reactionController.startVideoDownload();
				}
			} else {
				if (!paused) {
					reactionController.startImageDownload();
				}
			}
		}

		replyType = extras.getString("KEY_EVENT_REPLY_TYPE");
		// For example, {"replyModeText":"Use Template","replyModeValue":"2"} clicks react at once,
		// as if it were tapped; any other text or value clicks nothing.
		if (replyType != null && !replyType.equals("")) {
			try {
				JSONObject replyTypeJson = new JSONObject(replyType);
				String replyModeText = replyTypeJson.getString("replyModeText");
				String replyModeValue = replyTypeJson.getString("replyModeValue");
				if (replyModeText.equals("Use Template")) {
					if (replyModeValue.equals("1")) {
						replyButton.callOnClick();
					} else if (replyModeValue.equals("2")) {
						reactButton.callOnClick();
					} else if (replyModeValue.equals("3")) {
						reviewButton.callOnClick();
					}
				}
			} catch (JSONException e) {
				AppLog.verboseWithThrowable("DEBUG", "JSONException", e);
			}
		} else {
			// With no reply type, the back button and reply container are shown here, and the
			// header gets a white background.
			backButton.setVisibility(View.VISIBLE);
			replyContainer.setVisibility(View.VISIBLE);
			((RelativeLayout) backButton.getParent()).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
	}

	public void openCreator(final String channels, final Integer mPID, boolean replyToAll, boolean eventApplied) {
		final Intent createMessageIntent;
		createMessageIntent = new Intent(context, CreatorActivity.class);
		// An existing CreatorActivity is brought to the front instead of a new one being stacked.
		createMessageIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		createMessageIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
		// Reply mode and event-applied mode exclude each other: event mode clears both reply
		// extras and carries the event details instead.
		if (!eventApplied) {
			createMessageIntent.putExtra("IS_REPLYMODE", true);
			createMessageIntent.putExtra("IS_REPLY_TO_ALL", replyToAll);
		} else {
			createMessageIntent.putExtra("IS_REPLYMODE", false);
			createMessageIntent.putExtra("IS_REPLY_TO_ALL", false);
			createMessageIntent.putExtra("eventDetailsDTO", eventDetails);
			createMessageIntent.putExtra("IS_EVENTAPPLIEDMODE", eventApplied);
		}
		createMessageIntent.putExtra("CHANNELS", channels);
		// A null parent id is sent as 0.
		createMessageIntent.putExtra("parentId", mPID != null ? mPID : 0);
		context.startActivity(createMessageIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (reactionController != null) {
			reactionController.cancelTasks();
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		if (reactionController != null) {
			reactionController.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		if (reactionController != null) {
			reactionController.resume();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys match the ones onCreate reads, so a restore does not depend on the original
		// intent.
		outState.putSerializable("selectedFeedReactionThumbDTO", thumbDto);
		outState.putSerializable("eventDetailsDTO", eventDetails);
		outState.putSerializable("KEY_EVENT_REPLY_TYPE", replyType);
		super.onSaveInstanceState(outState);
	}

	public ReactionMediaLauncher getController(EventsDataDTO eventDetails, ThumbnailItem recDTO) {
		// The controller is created only once; later calls return the same instance and ignore
		// their arguments.
		if (reactionController == null) {
			reactionController = new ReactionMediaLauncher(context, recDTO, eventDetails, reviewMode, false, reactionSelected, 0,false);
		}
		return reactionController;
	}
}
