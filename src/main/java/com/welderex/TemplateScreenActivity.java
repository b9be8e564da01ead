/*
 * Shows one event's templates as a list that can switch between image and video templates.
 * onCreate reads the event from the intent extras, builds the request URL and starts
 * EventsLoadTask. That task reads the saved events off the main thread and then sends a Gson
 * network request on the main thread. A non-null response goes to showEvents; a null response or
 * an error falls back to parseEvents on the saved JSON. showEvents fills allEvents and splits it
 * into imageEvents and videoEvents, and the tab listener swaps adapters between those lists.
 * Tapping an item opens the next screen, and a long press offers to delete the template.
 */
package com.welderex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.api.EventApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.ui.EventListFragment;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.drawable.ScalingUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends MyFeedsReplyActivity and passes its reply-mode, channel and parent-id extras on to
 * whatever screen a tapped template opens.
 */
public class TemplateScreenActivity extends MyFeedsReplyActivity {

	private MyFeedsReplyActivity context;

	private TextView eventNameView;

	private SimpleDraweeView headerIcon;

	private RecyclerView recyclerView;

	private static final String TAG = TemplateScreenActivity.class
			.getSimpleName();

	/**
	 * Holds only events whose orientation is 1 (see collectEvents). It backs the first adapter and
	 * is cleared on each load.
	 */
	List<EventsDataDTO> allEvents;

	/**
	 * Holds the events in allEvents whose template type is 2. Shown by the video tab.
	 */
	List<EventsDataDTO> videoEvents;

	/**
	 * Holds the events in allEvents whose template type is 1. Shown by the image tab.
	 */
	List<EventsDataDTO> imageEvents;

	private TemplateAdapter adapter;

	private ProgressBar loadingBar;

	// 1 = image templates, 2 = video templates
	private int templateType = 1;

	private LinearLayout imageTabButton;
	private LinearLayout videoTabButton;

	private String requestUrl;

	private int parentId = 0;

	private boolean replyMode = false;

	private String channels;

	/**
	 * Starts as the global tag at construction time and is replaced by the intent's event name,
	 * and later by the name the server returns.
	 */
	private String eventName = AppUtils.appTag;

	/**
	 * EventsLoadTask reads this URL from the activity, so it must be set before loadEvents runs.
	 */
	private String encodedUrl;

	/**
	 * Stays empty unless the intent carries an event, in which case setEventHeader loads it as the
	 * header icon.
	 */
	private String imagePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_screen);
		context = this;

		recyclerView = (RecyclerView) findViewById(R.id.rv_event_templates);

		eventNameView = (TextView) findViewById(R.id.tv_event_name);

		TextView eventDescriptionView = (TextView) findViewById(R.id.tv_event_desc);

		imageTabButton = (LinearLayout) findViewById(R.id.btn_show_image_templates);

		videoTabButton = (LinearLayout) findViewById(R.id.btn_show_video_templates);

		TemplateTypeClickListener listener = new TemplateTypeClickListener();
		imageTabButton.setOnClickListener(listener);
		videoTabButton.setOnClickListener(listener);

		TextView backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		headerIcon = (SimpleDraweeView) findViewById(R.id.sdrawee_header_icon);
		TextView headerMessageView = (TextView) findViewById(R.id.tv_header_message);

		// Extras are read on every start, including recreation, since the intent is kept.
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				// Whenever extras exist, the "eventObject" extra must be present, because its name
				// and image path are read directly.
				EventsDataDTO eventData = (EventsDataDTO) extras
						.get("eventObject");

				replyMode = extras.getBoolean("IS_REPLYMODE", false);

				channels = extras.getString("CHANNELS", null);

				parentId = extras.getInt("parentId", 0);

				eventName = eventData.getEventName();
				imagePath = eventData.getImgPath();
				// Publishes the event name to the shared AppUtils.appTag so other screens can read
				// it.
				AppUtils.appTag = eventName;
				// Runs after imagePath is set and after eventNameView is found, because
				// setEventHeader reads both.
				setEventHeader(AppUtils.appTag);

			}
		}

		loadingBar = (ProgressBar) findViewById(R.id.pbar_loadingbar);
		// Stays visible until EventsLoadTask.onPostExecute hides it, before the network request is
		// sent.
		loadingBar.setVisibility(View.VISIBLE);

		allEvents = new ArrayList<EventsDataDTO>();
		videoEvents = new ArrayList<EventsDataDTO>();
		imageEvents = new ArrayList<EventsDataDTO>();
		// The event name is escaped for the query; the user prefix goes in unescaped.
		requestUrl = "https://api.example/api/eventApi/geteventsdata?client=android&sKey="
				+ Uri.encode(eventName) + "&uId=" + AppUtils.userPrefix;

		// Uri.encode already escapes '#' in the event name; this only catches a '#' in the user prefix
		encodedUrl = requestUrl.replaceAll("#", "%23");

		loadEvents(encodedUrl);
	}

	/**
	 * Builds a circular, center-cropped header image that shows the launcher icon, stretched with
	 * FIT_XY, until the real image arrives.
	 */
	private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Context context) {

		Drawable channelDrawable = ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_launcher, null);

		com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(
				context.getResources());
		com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
		roundingParams.setRoundAsCircle(true);

		builder.setRoundingParams(roundingParams);
		builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		builder.setPlaceholderImage(channelDrawable, ScalingUtils.ScaleType.FIT_XY);

		return builder.build();

	}

	/**
	 * Each call appends to the image and video lists and adds one more divider decoration. The
	 * first adapter always shows allEvents, whichever tab is selected.
	 */
	private void showEvents(EventsDTO eventsDTO) {
		collectEvents(eventsDTO.getEventsList());

		for (EventsDataDTO event : allEvents) {

			// Events whose template type is neither 1 nor 2 stay in allEvents but belong to
			// neither tab.
			if (event.getTemplateType() == 1) {
				imageEvents.add(event);

			} else if (event.getTemplateType() == 2) {
				videoEvents.add(event);
			}
		}

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
				context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new HorizontalDividerDecoration(context));

		adapter = new TemplateAdapter(context, allEvents);

		recyclerView.setAdapter(adapter);

		notifyAdapter();

	}

	/**
	 * Static, and it holds the activity only through a WeakReference. A finished activity can
	 * therefore be collected, and both steps stop once it is gone or finishing.
	 */
	private static class EventsLoadTask extends
			AsyncTask<Void, Void, String> {

		private WeakReference<TemplateScreenActivity> activityRef;

		EventsLoadTask(TemplateScreenActivity activity) {
			activityRef = new WeakReference<TemplateScreenActivity>(activity);
		}

		@Override
		protected String doInBackground(Void... paramInt) {

			String response = null;
			TemplateScreenActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			} else {
				// Reads the locally saved events JSON for this event name. onPostExecute keeps it
				// as the fallback result.
				response = EventListFragment.getSavedEvents(activity.context, activity.eventName);
			}

			return response;
		}

		@Override
		protected void onPostExecute(final String result) {

			final TemplateScreenActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {

			} else {
				// The bar is hidden before the network request returns, so the saved-data fallback
				// and the live data both appear without a spinner.
				activity.loadingBar.setVisibility(View.GONE);

				GsonRequest<EventsDTO> gsonObjRequest = new GsonRequest<EventsDTO>(
						activity.encodedUrl, EventsDTO.class, null,
						new Response.Listener<EventsDTO>() {
							@Override
							public void onResponse(EventsDTO response) {

								if (response != null) {
									// The server's event name replaces the local one before the
									// list is built.
									activity.eventName = response
											.getEventName();
									activity.showEvents(response);
								} else {
									// If the body parses to null, the saved JSON from
									// doInBackground is shown instead. That JSON may itself be
									// null, which empties the list.
									activity.parseEvents(result);
								}

							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								activity.parseEvents(result);
							}
						}, false);
				// Tagged with TAG so the requests of this screen can be handled as a group by that
				// tag.
				Application.addRequestWithTag(
						gsonObjRequest, TAG);
			}

		}

	}

	/**
	 * A null list adds nothing. Only entries with orientation 1 are kept, so for orientations [1,
	 * 2, 1] two events are added.
	 */
	private void collectEvents(ArrayList<EventsDataDTO> addedEvents) {

		EventsDataDTO event;
		for (int i = 0; addedEvents != null && i < addedEvents.size(); i++) {

			event = addedEvents.get(i);
			if (event.getOrientation() == 1)
				allEvents.add(event);

		}

	}

	/**
	 * Wraps the URI in a Fresco image request. The generic builder is cast to the pipeline
	 * builder, which Fresco.newDraweeControllerBuilder returns.
	 */
	private com.facebook.drawee.interfaces.DraweeController buildController(Uri uri) {
		com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder
				.newBuilderWithSource(uri).build();

		com.facebook.drawee.controller.AbstractDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
		builder.setImageRequest(imageRequest);

		return ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) builder).build();

	}

	/**
	 * Clears the shown list first so stale templates disappear while loading. THREAD_POOL_EXECUTOR
	 * lets the task run in parallel rather than on AsyncTask's serial default.
	 */
	private void loadEvents(String requestUrl) {

		allEvents.clear();
		notifyAdapter();

		new EventsLoadTask(this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

	}

	private class TemplateTypeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The chosen tab gets the gray_light background and the other gets white. A click from
			// any other view keeps the previous type but still rebuilds the adapter.
			switch (v.getId()) {

			case R.id.btn_show_image_templates:

				imageTabButton.setBackgroundResource(R.color.gray_light);
				videoTabButton.setBackgroundResource(R.color.white);
				templateType = 1;
				break;

			case R.id.btn_show_video_templates:

				imageTabButton.setBackgroundResource(R.color.white);
				videoTabButton.setBackgroundResource(R.color.gray_light);
				templateType = 2;
				break;

			}

			switchTemplates(templateType);
		}
	}

	/**
	 * Makes a new adapter over the shared image or video list. For any other value the current
	 * adapter is reattached unchanged.
	 */
	private void switchTemplates(int templateType) {
		if (templateType == 1) {
			adapter = new TemplateAdapter(context, imageEvents);
		} else if (templateType == 2) {
			adapter = new TemplateAdapter(context, videoEvents);
		}

		recyclerView.setAdapter(adapter);

		notifyAdapter();

	}
	
	private void setEventHeader(String eventName) {
		// A null or empty name both end in a blank title. TextUtils.isEmpty already returns true
		// for null.
		if (TextUtils.isEmpty(eventName) || eventName == null) {
			eventNameView.setText("");
		}else{
			eventNameView.setText(eventName);
		}
		
		if(imagePath != null && !imagePath.equals("")){
			// MediaUtils calls back with a URI. The hierarchy and controller are built from the
			// icon's own context and set in that order.
			new MediaUtils() {
				
				@Override
				public void onImageLoaded(boolean success, Uri uri, int index) {
					
					
					com.facebook.drawee.interfaces.DraweeController imgController = buildController(uri);
					com.facebook.drawee.generic.GenericDraweeHierarchy imageHeadingHierarchy = buildHierarchy(headerIcon.getContext());
					headerIcon.setHierarchy(imageHeadingHierarchy);
					headerIcon.setController(imgController);
				}
			}.loadImage(imagePath, headerIcon.getContext());
		}
	}

	private void parseEvents(String eventsJson) {

		// A null string, such as when nothing was saved, clears the list. Otherwise the JSON is
		// parsed into EventsDTO and handled exactly like a network response.
		if (eventsJson != null) {
			com.google.gson.Gson gson = new com.google.gson.Gson();

			EventsDTO eventsDTO = gson.fromJson(eventsJson, EventsDTO.class);

			showEvents(eventsDTO);

		} else {

			allEvents.clear();
			notifyAdapter();

		}

	}

	/**
	 * Renders each event's tags as one text row. It also handles clicks and long clicks itself,
	 * using the two tags that onBindViewHolder puts on each row view.
	 */
	private class TemplateAdapter extends
			RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>
			implements View.OnClickListener, View.OnLongClickListener {

		public class TemplateViewHolder extends RecyclerView.ViewHolder {

			public TextView hashtagText;

			public TemplateViewHolder(View view) {
				super(view);
				hashtagText = (TextView) view
						.findViewById(R.id.subevent_hashtag_text);
			}

		}

		private Context context;
		/**
		 * The list is used as is, not copied, so deleteTemplate's removal from items changes
		 * imageEvents, videoEvents or allEvents directly.
		 */
		private List<EventsDataDTO> items;

		public TemplateAdapter(Context context, List<EventsDataDTO> items) {

			this.context = context;
			this.items = items;

		}

		@Override
		public TemplateViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {

			LayoutInflater inflater = LayoutInflater.from(context);

			final View view = inflater.inflate(
					R.layout.event_template_grid_text_item, parent, false);

			return new TemplateViewHolder(view);

		}

		@Override
		public void onBindViewHolder(TemplateViewHolder holder, int position) {
			EventsDataDTO datum = items.get(position);
			holder.hashtagText.setText(datum.getEventTags());

			// The "MAINEVENT" marker plus the event object are what onClick and onLongClick check
			// before acting. An untagged view is ignored.
			holder.itemView.setTag(R.string.template_tag_identifier, "MAINEVENT");

			holder.itemView.setTag(R.string.template_tag_data_identifier, datum);

			holder.itemView.setOnClickListener(this);

			holder.itemView.setOnLongClickListener(this);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onClick(View v) {

			if (v == null || v.getTag(R.string.template_tag_identifier) == null)
				return;

			if (v.getTag(R.string.template_tag_identifier).equals("MAINEVENT") && 
					v.getTag(R.string.template_tag_data_identifier) != null) {

				EventsDataDTO datum = (EventsDataDTO) v.getTag(R.string.template_tag_data_identifier);

				Intent intent;
				// Major template type 2 opens TemplateDetailActivity with the video and image
				// paths. Every other type opens CreatorActivity. Both intents then get the same
				// shared extras.
				if(datum.getMajorTemplateType() == 2){
					intent = new Intent(context, TemplateDetailActivity.class);
					intent.putExtra("TEMPLATEVIDURL", datum.getContentId());
					intent.putExtra("TEMPLATEIMGURL", datum.getPath());
					intent.putExtra("eventDetailsId", datum);
				}else{
					intent = new Intent(context, CreatorActivity.class);
				}
				intent.putExtra("IS_EVENTAPPLIEDMODE", true);
				intent.putExtra("eventDetailsDTO", datum);
				intent.putExtra("IS_REPLYMODE", replyMode);
				intent.putExtra("CHANNELS", channels);
				intent.putExtra("parentId", parentId);
				intent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
				// REORDER_TO_FRONT brings an existing instance of the target forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				context.startActivity(intent);
				// Passing 0 and 0 turns off the transition animation for this launch.
				TemplateScreenActivity.this.context.overridePendingTransition(0, 0);
			}

		}

		@Override
		public boolean onLongClick(View v) {
			if (v == null || v.getTag(R.string.template_tag_identifier) == null)
				return true;
			
			if (v.getTag(R.string.template_tag_identifier).equals("MAINEVENT")
					&& v.getTag(R.string.template_tag_data_identifier) != null) {
				final EventsDataDTO template = (EventsDataDTO) v
						.getTag(R.string.template_tag_data_identifier);
				new AlertDialog.Builder(TemplateScreenActivity.this)
						.setTitle(
								v.getResources().getString(
										R.string.delete_template))
						.setMessage(
								v.getResources().getString(
										R.string.do_you_want_to_delete_template))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,

						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteTemplate(template);
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
			// Always returns true, so a long press is consumed and never also fires the click.
			return true;
		}

		private void deleteTemplate(EventsDataDTO eventsDataDTO) {
			final EventsDataDTO template = eventsDataDTO;
			final long eventDetailsId;

			eventDetailsId = template.getEventDataId();

			EventApi eventApi = new EventApi(TAG) {
				@Override
				protected void showLoading() {

				}

				@Override
				protected void hideLoading() {

				}

				@Override
				public void onDataLoaded(Object result) {
					if (result != null) {
						app.api.response.ApiResponse response = (app.api.response.ApiResponse) result;
						if (response.isSuccess()) {
							Toast.makeText(context, "" + response.getMsg(),
									Toast.LENGTH_LONG).show();
							// The index is taken before removal, so notifyItemRemoved gets the old
							// position. For example, if items is imageEvents as [A, B, C] and B is
							// deleted, index is 1; the second remove finds nothing; row 1 is
							// animated out.
							int index = items.indexOf(template);
							items.remove(template);
							imageEvents.remove(template);
							videoEvents.remove(template);
							notifyItemRemoved(index);
						} else {
							Toast.makeText(context, "" + response.getMsg(),
									Toast.LENGTH_LONG).show();

						}
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.some_failure_occured_try_again_later),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError() {
					Toast.makeText(
							context,
							context.getResources()
									.getString(
											R.string.some_failure_occured_check_network_connection),
							Toast.LENGTH_SHORT).show();
				}

			};

			// Sends the delete request by event data id. The list changes only in onDataLoaded,
			// after a successful response.
			eventApi.deleteEvent(eventDetailsId);

		}

	}

	private void notifyAdapter() {

		// The adapter is null until showEvents first runs, so a load started from onCreate only
		// clears the list.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Draws a divider under every visible row, across the list's width minus its left and right
	 * padding.
	 */
	public class HorizontalDividerDecoration extends RecyclerView.ItemDecoration {

		private Drawable divider;

		public HorizontalDividerDecoration(Context context) {

			divider = context.getResources().getDrawable(
					R.drawable.recycler_horizontal_divider);
		}

		@Override
		public void onDraw(Canvas c, RecyclerView parent,
				RecyclerView.State state) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();

				// The divider starts below the row's bottom margin and is as tall as the drawable.
				// With a bottom of 200, a margin of 8 and a height of 2, it spans 208 to 210.
				int top = child.getBottom() + params.bottomMargin;
				int bottom = top + divider.getIntrinsicHeight();

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}

	}

}
