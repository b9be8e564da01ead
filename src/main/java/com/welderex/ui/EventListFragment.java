/*
 * Loads an event's widget list and shows each entry's image in a three-column grid; tapping an
 * entry lays its widgets onto the creator canvas and backs out of the screen. loadEvents first
 * applies any copy cached in the EventList preferences under the title, then always requests the
 * event URL through Volley, and it re-applies and re-caches only when the response differs from
 * the cache. applyEvents refills the eventData list in place, which the adapter holds by
 * reference, pushes the events to the creator panel and starts preloading the widgets' media. The
 * public static helpers need no fragment instance; createWidgets and createWidget reach the canvas
 * through CreatorActivity.cameraController.
 */
package com.welderex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.creator.WidgetFactory;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBarBase;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.element2.MusicWidget;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.videotrimmer.task.TaskRunner;
import com.live.hootout.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the widgets of an event as a grid and adds the chosen one to the creator canvas.
 */

@SuppressLint("ValidFragment")
public class EventListFragment extends TimerFragment {

	/**
	 * Used as the Volley request tag and as the background-task name. cancelPendingRequests(TAG)
	 * in exitEventList and onDestroyView targets the requests added with it.
	 */
	private static final String TAG = EventListFragment.class.getSimpleName();
	/**
	 * Listener shared by every preload. It is created lazily by whichever of applyEvents or
	 * preloadEventWidgets runs first, its loadImage starts image fetches, and its onImageLoaded
	 * callback ignores the result.
	 */
	private static MediaUtils sDefaultListener = null;
	com.google.gson.Gson gson=null;
	
	View rootView = null;
	View toolbarView =null;	
	private Button titleButton;
	/**
	 * Built once in onCreateView and reused by the retry listener.
	 */
	private String eventUrl="";
	private ProgressBar loadingBar;
	private RecyclerView eventList;
	private MyFeedsReplyActivity hostActivity;
	private EventDataAdapter eventAdapter;
	/**
	 * The same list instance is handed to the adapter, so clearing or refilling it and then
	 * calling refreshAdapter updates the grid.
	 */
	private ArrayList<EventsDataDTO> eventData;
	/**
	 * Serves three roles: the sKey query value, the cache key in the EventList preferences, and
	 * the toolbar title.
	 */
	private String titleText ="";


	/**
	 * hostActivity and jsonParser must be set before any grid item is clicked, because the
	 * click handler uses both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		hostActivity=(MyFeedsReplyActivity) getActivity();
		jsonParser = new JsonParser();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new eventData list is made for each view. The toolbar is inflated straight into
		// rl_toolbar_event (attachToRoot true), so toolbarView is that container. gson must exist
		// before loadEvents runs, because loadEvents uses it to parse the cache.
		rootView = inflater.inflate(R.layout.event_frag, container, false);
		eventData = new ArrayList<EventsDataDTO>();
		gson= new com.google.gson.Gson();
		toolbarView = inflater.inflate(R.layout.action_bar, (RelativeLayout) rootView.findViewById(R.id.rl_toolbar_event), true);
		bindViews(rootView);
		setupActionBar(toolbarView);
		// titleText and userPrefix are appended as they are; only '#' is escaped later, in
		// loadEvents.
		eventUrl = "https://api.example/api/eventApi/geteventsdata?client=android&sKey=" + titleText + "&uId=" + AppUtils.userPrefix;
		loadEvents(eventUrl);
		return rootView;
	}

	private void bindViews(View rootView) {

		eventList = (RecyclerView) rootView.findViewById(R.id.gv_eventData);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBarEvent);

	}


	/**
	 * Given to the empty-state view as its retry action; it reruns the whole load with the stored
	 * URL.
	 */
	View.OnClickListener backClickListener= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			loadEvents(eventUrl);
		}
	};

	/**
	 * Shows the no-feed view, with a retry action, when the list is null or empty, and removes it
	 * once the list holds at least one event.
	 */
	private void updatePlaceholder(ViewGroup sectionElement) {
		if (eventData !=null && eventData.size()>0) {
			WelderexHelper.removeNoFeedView(sectionElement);
		} 
		else {
			WelderexHelper.showNoFeedView(sectionElement, WelderexHelper.getEventErrorMessage(6), backClickListener,hostActivity);
		}
	}

	/**
	 * Replaces the given list's contents in place, so the adapter's reference stays valid. It then
	 * pushes the feed to the creator panel, preloads each event's widget media, and creates or
	 * refreshes the grid.
	 */
	private void applyEvents(EventsDTO eventFeed, final ArrayList<EventsDataDTO> eventDataListItem) {
		ArrayList<EventsDataDTO> newDataSet = new ArrayList<EventsDataDTO>();

		// newDataSet is always empty at this point, so this returns exactly when eventFeed is
		// null, leaving the list and the spinner as they were.
		if(eventFeed==null && newDataSet.isEmpty()){
			return;
		}
		newDataSet.addAll(eventFeed.getEventsList());
		eventDataListItem.clear();
		eventDataListItem.addAll(newDataSet);

		CreatorActivity.cameraController.getCreatorPanel().setEvents(eventFeed,true);

		if (sDefaultListener==null) {
			sDefaultListener = new MediaUtils() {
				@Override
				public void onImageLoaded(boolean success, Uri imageUri, int downloadId) {

				}
			};
		}

		// Preloading runs on the calling thread for each event; preloadWidget hands only the music
		// downloads to TaskRunner.
		for (EventsDataDTO event : eventDataListItem) {
			preloadEventWidgets(event, hostActivity);
		}
		// The adapter and the three-column grid are created on the first apply. Later applies keep
		// the adapter, which already holds the refilled list, and scroll back to the top.
		if (eventAdapter == null) {
			eventAdapter = new EventDataAdapter(eventDataListItem);

			GridLayoutManager glm = new GridLayoutManager(hostActivity,3);
			glm.setOrientation(GridLayoutManager.VERTICAL);

			if (eventList !=null)
			{
				eventList.setLayoutManager(glm);
				eventList.setAdapter(eventAdapter);
			}

		} else {
			eventList.smoothScrollToPosition(0);
		}
		// The spinner is hidden after every applied feed, whether it came from the cache or the
		// network.
		loadingBar.setVisibility(View.GONE);
		refreshAdapter();
	}
	/**
	 * When there is no widget array, only the single widget is preloaded, and only if it is
	 * present. Otherwise each array entry whose WIDGET_TYPE is not 8 is preloaded, the same
	 * entries createWidgets lays out, so each entry is expected to carry WIDGET_TYPE.
	 */
	public static void preloadEventWidgets(EventsDataDTO event, Context hostActivity) {

		if (sDefaultListener==null) {
			sDefaultListener = new MediaUtils() {
				@Override
				public void onImageLoaded(boolean success, Uri imageUri, int downloadId) {

				}
			};
		}
		if (event.getMultipleWidgets() ==null) {
			if (null != event.getSingleWidgetWithoutExtraInfo()) {

				JsonObject jsonWidget=WelderexHelper.parseJsonObject(event.getSingleWidgetWithoutExtraInfo());
				preloadWidget(jsonWidget, sDefaultListener, hostActivity);
			}
		} else {
			com.google.gson.JsonArray jsonArray =WelderexHelper.parseJsonArray(event.getMultipleWidgets());
			// When parseJsonArray returns null, nothing is preloaded for this event.
			if (jsonArray !=null) {
				for (int i=0;i<jsonArray.size();i++) {

					JsonObject jsonWidget=jsonArray.get(i).getAsJsonObject();
					if (8 != jsonWidget.get("WIDGET_TYPE").getAsInt()) {
						preloadWidget(jsonWidget, sDefaultListener, hostActivity);
					}
				}
			}
		}
	}

	/**
	 * Preloads the image or music file a widget refers to.
	 */
	public static void preloadWidget(JsonObject jsonWidget, MediaUtils mediaUtils, Context hostActivity) {
		
		// Entries without a WIDGET_TYPE are ignored. Type 4 loads an image, type 1 may download a
		// music file, and any other type needs no preloading.
		if (jsonWidget.has("WIDGET_TYPE") && !jsonWidget.get("WIDGET_TYPE").isJsonNull()) {

			final int widgetType= jsonWidget.get("WIDGET_TYPE").getAsInt();
			if (4 == widgetType) {

				// The image URL is looked up in this order: the top-level background, then
				// PROPERTY.background, then PROPERTY.src. If none is found, loadImage is called
				// with null.
				String defaultImageUrl =null;
				if (jsonWidget.has("background") && !jsonWidget.get("background").isJsonNull()) {

					defaultImageUrl=WelderexHelper.jsonElementToString(jsonWidget.get("background"));
				} else {
					if (jsonWidget.has("PROPERTY") && !jsonWidget.get("PROPERTY").isJsonNull()) {

						JsonObject jsonProperty =jsonWidget.getAsJsonObject("PROPERTY");
						if (jsonProperty.has("background") && !jsonProperty.get("background").isJsonNull()) {

							defaultImageUrl=WelderexHelper.jsonElementToString(jsonProperty.get("background"));
						} else if (jsonProperty.has("src") && !jsonProperty.get("src").isJsonNull()) {

							defaultImageUrl=WelderexHelper.jsonElementToString(jsonProperty.get("src"));
						}
					}
				}
				mediaUtils.loadImage(defaultImageUrl, hostActivity);
			} else {
				if (1 == widgetType) {
					final String tag=TAG;
					if (jsonWidget.has("PROPERTY") && !jsonWidget.get("PROPERTY").isJsonNull()) {

						JsonObject jsonProperty =jsonWidget.getAsJsonObject("PROPERTY");
						if (jsonProperty.has("MUSIC_FILE_PATH") && !jsonProperty.get("MUSIC_FILE_PATH").isJsonNull()) {

							final String path = WelderexHelper.jsonElementToString(jsonProperty.get("MUSIC_FILE_PATH"));
							// Only paths starting with "http" are fetched. The target file comes
							// from createMusicFile for this URL and the Assets folder, and when
							// that file already exists no download is queued.
							if (path.startsWith("http")) {

								final File file = WelderexHelper.createMusicFile(hostActivity,path, "Assets");
								if (!file.exists()) {

									TaskRunner.execute(new TaskRunner.BackgroundTask(tag,10L, tag) {

										@Override
										public void runTask() {
											WelderexHelper.downloadFile(path,file);
										}

									});
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the event json under the given key in the background.
	 */
	public static void saveEventJson(final String jsonStr, final String key, final Context hostActivity) {

		// Uses the same EventList preferences file and key that getSavedEvents reads, so the next
		// loadEvents for this title finds this string.
		TaskRunner.execute(new TaskRunner.BackgroundTask(TAG,10L, TAG) {

			@Override
			public void runTask() {
				Context context = AppUtils.getAppContext(hostActivity);
				SharedPreferences settings = context.getSharedPreferences("EventList", Context.MODE_PRIVATE);		
				WelderexHelper.putStringSafely(settings, key, jsonStr);
			}

		});
	}

	/**
	 * The back button routes to this fragment's onClick, the title is styled with titleText, and
	 * the right button is hidden.
	 */
	private void setupActionBar(View toolbar) {
		Button leftButton = (Button) toolbar.findViewById(R.id.action_back);
		leftButton.setText(leftButton.getContext().getResources().getString(R.string.icon_arrow_left));
		leftButton.setOnClickListener(this);
		titleButton = (Button) toolbar.findViewById(R.id.action_title);
		styleTitleButton(titleText);
		Button rightButton = (Button) toolbar.findViewById(R.id.action_right);
		rightButton.setVisibility(View.GONE);
	}

	/**
	 * Called on each load and returns quietly before the toolbar exists. It sizes the title to
	 * wrap its text, re-adds the centering rule, and sets 20sp text with no padding or background.
	 */
	private void styleTitleButton(String text) {

		if (null != titleButton) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) titleButton.getLayoutParams();

			rlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			rlp.removeRule(RelativeLayout.CENTER_IN_PARENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			titleButton.setVisibility(View.VISIBLE);
			titleButton.setText(text);
			titleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
			titleButton.setPadding(0, 0, 0, 0);            	
			titleButton.setBackgroundColor(Color.TRANSPARENT);
			titleButton.setLayoutParams(rlp);            	
		}            
	}
	/**
	 * Does nothing until applyEvents has created the adapter.
	 */
	private void refreshAdapter() {

		if (eventAdapter != null) {
			RecyclerView.Adapter adapter = eventAdapter;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Pending requests are cancelled first, so their listeners are not called. The screen is then
	 * hidden by making the parent container invisible, and the fragment stays attached.
	 */
	private void exitEventList() {

		Application.cancelPendingRequests(TAG);
		((View) rootView.getParent()).setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the cached result at once when there is one, otherwise an empty grid with the spinner,
	 * and then always sends a network request whose listener compares the response with that
	 * cached string.
	 */
	public void loadEvents(final String eventUrl) {

		// The existing list is cleared rather than replaced, so the adapter keeps seeing the same
		// instance.
		if (null == eventData) {
			eventData = new ArrayList<EventsDataDTO>();
		}
		this.eventData.clear();
		refreshAdapter();
		styleTitleButton(titleText);

		// Example: with a cached string, the grid fills at once and the spinner stays hidden. With
		// none, saved is null, the grid is emptied, and the spinner shows until the response or an
		// error arrives.
		final String saved = getSavedEvents(hostActivity, titleText);
		if (saved != null) {
			 applyEvents(gson.fromJson(saved, EventsDTO.class), this.eventData);
		} else {

			this.eventData.clear();
			refreshAdapter();
			loadingBar.setVisibility(View.VISIBLE);
		}
		// '#' becomes %23 so that a hash tag in the key is sent as part of the query and is not
		// read as the URL fragment.
		final String url =eventUrl.replaceAll("#", "%23");
		GsonRequest request=new GsonRequest(url,EventsDTO.class, null,new Response.Listener<EventsDTO>() {
			

			@Override
			public void onResponse(EventsDTO event) {
				
				AppLog.verbose("event data","solved");
				final String jsonStr=gson.toJson(event);
				// The result is applied and cached only when its JSON differs from the cached
				// string, compared exactly. With no cache, saved is null, equals
				// returns false, and the response is always applied.
				if (!jsonStr.equals(saved)) {
					applyEvents(event, eventData);
					saveEventJson(jsonStr,titleText,hostActivity);
				}
				// The empty-state view is updated after every response, even when the data matched
				// the cache and nothing was re-applied.
				updatePlaceholder((ViewGroup) rootView);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// On failure, any cached grid stays shown. The user sees a network toast, and an
				// empty list shows the retry view.
				updatePlaceholder((ViewGroup) rootView);
				loadingBar.setVisibility(View.GONE);
				AppUtils.showLongToast(EventListFragment.this.getResources().getString(R.string.please_check_network_and_try_again), hostActivity);
				AppLog.verbose("event data","error");
			}
		},true);
		// The tag lets exitEventList and onDestroyView cancel this request.
		Application.addRequestWithTag(request, TAG);
	}

	/**
	 * Returns null when no response has been cached under this title.
	 */
	public static String getSavedEvents(Context hostActivity, String title) {
		SharedPreferences settings = AppUtils.getAppContext(hostActivity).getSharedPreferences("EventList", Context.MODE_PRIVATE);
		return settings.getString(title,null);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Going back leaves events mode: the saved event hash tags and the search query are
		// cleared before the screen is hidden.
		switch(v.getId()) {
		case R.id.action_back:
		{
			//Exit Events Mode
			final SettingDTO settings = WelderexHelper.getSettings(hostActivity);
			settings.setEventHashTags(null);
			WelderexHelper.saveSettings(settings, hostActivity);
			AppUtils.searchQuery=null;
			exitEventList();
			break;
		}
		case R.id.action_right:
		{
			break;
		}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Requests are cancelled before the view is destroyed, because their listeners use
		// rootView and loadingBar.
		Application.cancelPendingRequests(TAG);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@SuppressLint("ValidFragment")
	public EventListFragment() {
	}


	/**
	 * Binds each event to a SimpleDraweeView that is the whole item layout. It reads the
	 * fragment's list by reference, so it always shows the current contents of eventData.
	 */
	private class EventDataAdapter extends RecyclerView.Adapter<EventDataAdapter.EventDataViewHolder> {

		// Provide a reference to the views for each data item

		public class EventDataViewHolder extends RecyclerView.ViewHolder {

			SimpleDraweeView imageView;
			public EventDataViewHolder(View itemView) {
				super(itemView);
				// The item layout's root must be a SimpleDraweeView, since the view is cast
				// directly.
				imageView = (SimpleDraweeView) itemView;
			}

		}

		private ArrayList<EventsDataDTO> events;

		public EventDataAdapter(ArrayList<EventsDataDTO> items) {

			events=items;
		}

		private com.facebook.drawee.controller.ControllerListener createImageListener(final SimpleDraweeView draweeView) {

			return new com.facebook.drawee.controller.ControllerListener() {

				@Override
				public void onSubmit(String url, Object o) {
				}

				@Override
				public void onIntermediateImageSet(String url, Object o) {
				}

				@Override
				public void onRelease(String id) {
				}

				@Override
				public void onFinalImageSet(String id, Object extra, Animatable animatable) {

					// Once the final image is set, its ImageInfo is kept as the view's tag and
					// used to size the view against the creator canvas size.
					draweeView.setTag(extra);
					WelderexHelper.applyImageSize(((com.facebook.imagepipeline.image.ImageInfo) extra), draweeView, CreatorActivity.cameraController.getCreatorPanel().getCanvasSize());
				}

				@Override
				public void onIntermediateImageFailed(String url, Throwable e) {
				}

				@Override
				public void onFailure(String url, Throwable e) {

				}
			};
		}

		// Create new views (invoked by the layout manager)
		@Override
		public EventDataAdapter.EventDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view

			SimpleDraweeView v = (SimpleDraweeView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.event_data_item, parent, false);

			// The view was inflated with attachToRoot false, so it has no parent and getRootView
			// returns the view itself.
			EventDataAdapter.EventDataViewHolder holder = new EventDataAdapter.EventDataViewHolder(v.getRootView());

			return holder;
		}

		private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Context context){

			com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());
			builder.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER);
			com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy =builder.build();
			return hierarchy;
		}

		private com.facebook.drawee.interfaces.DraweeController buildController(Uri uri, com.facebook.drawee.controller.ControllerListener listener) {

			com.facebook.imagepipeline.request.ImageRequestBuilder builder=com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri);
			builder.setProgressiveRenderingEnabled(true);
			com.facebook.imagepipeline.request.ImageRequest request=builder.build();
			com.facebook.drawee.controller.AbstractDraweeControllerBuilder config = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
			config.setControllerListener(listener);
			com.facebook.drawee.controller.AbstractDraweeControllerBuilder configCast =(com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder)config;
			configCast.setImageRequest(request);
			return (com.facebook.drawee.backends.pipeline.PipelineDraweeController) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) configCast).build();
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(EventDataViewHolder holder, int position) {
			final EventsDataDTO event = events.get(position);
			Uri uri=null;
			// GIF paths are loaded as their PNG counterpart
			String path=event.getPath();
			if (null != path) {
				if (path.endsWith(".gif")) {

					// Example: a path ending in /a.gif is requested as /a.png. replace changes
					// every ".gif" in the path, not only the ending.
					path=path.replace(".gif", ".png");
				}
				uri = Uri.parse(path);
				holder.imageView.setController(buildController(uri,createImageListener(holder.imageView)));
			}
			// A fresh fit-center hierarchy is built and set on every bind.
			holder.imageView.setHierarchy(buildHierarchy(hostActivity));
			holder.imageView.setOnClickListener(new View.OnClickListener(){


				@Override
				public void onClick(View v) {
					// The edited flag is set before the widgets are built. A failure is only
					// printed, and the finally block still backs out of the screen whenever the
					// host is a CreatorActivity.
					try{

						CreatorActivity.cameraController.setEdited(true);
						createWidgets(jsonParser, event, hostActivity);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally{
						try {
							if (hostActivity instanceof CreatorActivity)
								((CreatorActivity)hostActivity).onBackPressed();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});

		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return events.size();
		}

	}
	/**
	 * Set in onCreate and passed to createWidgets on each grid tap.
	 */
	private JsonParser jsonParser=null;

	/**
	 * Lays the event's widgets on the creator's canvas (a grid click, or a template applied to the
	 * creator): its multiple widgets but those with WIDGET_TYPE 8, or else its single widget.
	 */
	public static void createWidgets(JsonParser jsonParser, EventsDataDTO event, Context hostActivity) {
		// The cr_vid creator type puts the widgets on the video canvas's edit bar; every other
		// type uses the image canvas's.
		EditBarBase creatorImageCanvas=null;
		if("cr_vid".equals(CreatorActivity.cameraController.getCreatorType()))
		{
			creatorImageCanvas=CreatorActivity.cameraController.getVideoCanvas().editBar;
		}
		else
		{
			creatorImageCanvas=CreatorActivity.cameraController.getImageCanvas().editBar;
		}
		if (event.getMultipleWidgets() ==null) {
			createWidget(creatorImageCanvas, 
					WelderexHelper.getJsonObject(jsonParser, event.getSingleWidgetWithoutExtraInfo()), hostActivity);

		} 
		else {
			// Entries are created in array order, and those of type 8 are skipped. When an edit
			// bar exists, each view is added after the previous ones, so later entries are drawn
			// above earlier ones.
			com.google.gson.JsonArray eventList=WelderexHelper.getJsonArray(jsonParser,event.getMultipleWidgets());
			for (int i=0;i<eventList.size();i++) {

				JsonObject jsonWidget=eventList.get(i).getAsJsonObject();

				if (8 != jsonWidget.get("WIDGET_TYPE").getAsInt()) {
					createWidget(creatorImageCanvas, jsonWidget, hostActivity);
				}
			}

		}
	}

	/**
	 * Passes false for shouldDiscardMedia.
	 */
	public static BaseElement createWidget(EditBarBase editBar, final JsonObject widgetSpecs, Context host) {

		return createWidget(editBar,widgetSpecs,host,false);
	}

	public static BaseElement createWidget(EditBarBase editBar, final JsonObject widgetSpecs, Context host,boolean shouldDiscardMedia) {

		// Any open edit bar is dismissed before the new widget is built.
		if (editBar!=null) {
			editBar.dismiss();
		}
		BaseElement widget =null;
		// Type 1 takes one of two paths. With LAYOUT_TYPE 1, the factory builds it and it is
		// registered through addWidget, which requires a MusicWidget. Otherwise an anonymous
		// MusicWidget is made from the PROPERTY string. Every other type goes to WidgetFactory,
		// with the edit bar's host when there is an edit bar.
		if (1 ==widgetSpecs.get("WIDGET_TYPE").getAsInt()) {

			final JsonObject properties = widgetSpecs.get("PROPERTY").getAsJsonObject();
			if(properties.has("LAYOUT_TYPE") && 1==properties.get("LAYOUT_TYPE").getAsInt()){
				if(1==properties.get("LAYOUT_TYPE").getAsInt()){
					if (editBar!=null) {
						widget = WidgetFactory.buildWidgetFromConfig(widgetSpecs, host, editBar.getHost(),shouldDiscardMedia);	
					}
					else{
						widget = WidgetFactory.buildWidgetFromConfig(widgetSpecs, host, null,shouldDiscardMedia);		
					}

					if (widgetSpecs.has("WIDGET_TYPE") && !widgetSpecs.get("WIDGET_TYPE").isJsonNull() && widgetSpecs.has("PROPERTY") && !widgetSpecs.get("PROPERTY").isJsonNull()) {

						widget.setContent(WelderexHelper.jsonElementToString(widgetSpecs.get("PROPERTY")));
					}
					PageManager.addWidget(-1, (MusicWidget)widget);
				}
			}
			else{
				String content=null;
				if (widgetSpecs.has("PROPERTY") && !widgetSpecs.get("PROPERTY").isJsonNull()) {  

					content = WelderexHelper.jsonElementToString(widgetSpecs.get("PROPERTY"));
				}  

				widget = new MusicWidget(host,content) {

					// paused holds the last playing state seen, so the video volume changes only
					// when that state flips.
					boolean paused=false;
					@Override
					public void onPlayingChanged(boolean currentIsPlaying) {
						if(paused!=currentIsPlaying){
							paused=currentIsPlaying;
							// Example: when the music starts in video mode, the video player's
							// volume drops to 0 on both channels, and when the music stops it
							// returns to 1.
							if(CreatorMediaFragment.videoPlayer!=null&&CreatorActivity.cameraController.getVideoCanvas().isVideoMode()){
								if(currentIsPlaying){
									CreatorMediaFragment.videoPlayer.setVolume(0.0f, 0.0f);	
								}
								else{
									CreatorMediaFragment.videoPlayer.setVolume(1.0f, 1.0f);	
								}
							}
						}
					}
				};
			}
		} else {
			if (editBar!=null) {
				widget= WidgetFactory.buildWidgetFromConfig(widgetSpecs, host, editBar.getHost(),shouldDiscardMedia);	
			}
			else{
				widget= WidgetFactory.buildWidgetFromConfig(widgetSpecs, host, null,shouldDiscardMedia);		
			}
		}

		// Every widget that has both WIDGET_TYPE and PROPERTY gets the PROPERTY string as its
		// content, so LAYOUT_TYPE 1 widgets receive it twice.
		if (widgetSpecs.has("WIDGET_TYPE") && !widgetSpecs.get("WIDGET_TYPE").isJsonNull() && widgetSpecs.has("PROPERTY") && !widgetSpecs.get("PROPERTY").isJsonNull()) {  

			widget.setContent(WelderexHelper.jsonElementToString(widgetSpecs.get("PROPERTY")));
		}

		// hf and sf from the widget's properties register it with PageManager, hf with true and sf
		// with false. firstLayerLocked ends true when there are no properties, no sf, or an sf of
		// exactly 0 or 0.01; any other sf makes it false. Example: sf 5 gives false, so the widget
		// is locked below, while sf 0.01 leaves it unlocked.
		JsonObject props = widget.getProperties(null);
		boolean firstLayerLocked=false;
		if (props!=null) {
			if (props.has("hf") && !props.get("hf").isJsonNull()) {

				PageManager.addPage(Integer.valueOf(props.get("hf").getAsInt()), widget,true);
			}
			if (props.has("sf") && !props.get("sf").isJsonNull()) {
				PageManager.addPage(Integer.valueOf(props.get("sf").getAsInt()), widget,false);
				firstLayerLocked=(0.01f==props.get("sf").getAsFloat())||(0==props.get("sf").getAsFloat());
			}
			else{
				firstLayerLocked=true;
			}
		}
		else{
			firstLayerLocked=true;
		}
		// The widget is placed in the container and bound to the bar only when there is an edit
		// bar and a view. Without an edit bar it is still built, and its item is added to
		// PageManager.
		if (editBar!=null && widget != null && widget.getView() !=null) {
			editBar.getContainer().addView(widget.getView());
			widget.setContainer(editBar.getContainer());
			if (!firstLayerLocked) {
				widget.setLocked(true);	
			}

			editBar.bindItem(widget,true);
		}


		if (widget!=null) {
			PageManager.addItem(widget.getItem());
		}
		return widget;
	}
}
