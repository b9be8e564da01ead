/*
 * Plays a recorded video full screen in a loop and, on the next button, hands it to background
 * processing and moves on to posting. onCreate reads the source path and options from the intent
 * extras, takes the folder name from the path's parent directory, reads the video size through
 * MediaMetadataRetriever and adds a PreviewVideoFragment for the controls. Tapping the video
 * toggles between play and pause. onNextClicked grabs a thumbnail frame, creates a target .mp4
 * under TEMP, records the upload's state in SharedPreferences named after a generated id,
 * schedules a VideoJobFactory job and passes the resulting post bundle to the controls fragment.
 */
package com.welderex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.ui.PreviewVideoFragment;
import com.welderex.upload.VideoJobFactory;
import com.welderex.utils.AppUtils;
import com.welderex.utils.CommonHelper;
import com.welderex.utils.PostingHelper;
import com.live.hootout.R;

import java.io.File;


public class PreviewVideoActivity extends AppCompatActivity
{

	private String sourceFilePath;
	private VideoView videoView;

	/**
	 * The three size strings hold the same value, set together in onCreate; they stay "" when the
	 * intent has no extras.
	 */
	private String originalDim = "";
	private String originalVideoDim = "";
	private  String previewDim = "";
	private String folderName = "";
	/**
	 * Defaults of 0 are kept unless the extras carry "parentId" or "INPUTMODE".
	 */
	private int parentId = 0;
	private int inputMode = 0;
	/**
	 * Tells togglePlayback whether a tap should pause or start.
	 */
	boolean playing = false;
	private String channels = null;

	/**
	 * Opened on the source file in onCreate, read again by extractFrame and released in onDestroy.
	 */
	private MediaMetadataRetriever retriever;
	private PreviewVideoFragment controlsFragment;
	private boolean replyMode;
	private EventsDataDTO eventDetails;
	/**
	 * Length in milliseconds, set when the player is prepared; 0 until then.
	 */
	private int videoDuration = 0;
	private Handler durarationHandler = new Handler();


	/**
	 * Sets immersive sticky full-screen flags that hide both the status bar and the navigation bar
	 * on the video view.
	 */
	private Runnable watchDuration = new Runnable () {
		@SuppressLint("InlinedApi")
		public void run() {
			
			videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
		}
	};


	private void pause() {

		videoView.pause();
		playing = false;
	}

	/**
	 * Replaces the frg_control container with a new PreviewVideoFragment unless one is already
	 * added; commitAllowingStateLoss lets the commit go through even after state has been saved.
	 */
	private void addControlsFragment() {
		if(controlsFragment==null || !controlsFragment.isAdded()){
			controlsFragment = new PreviewVideoFragment();

			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.frg_control, controlsFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}

	}
	
	@SuppressLint("InlinedApi")
	private void startPlayback() {
		videoView.start();
		videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		playing = true;
		
	}
	
	private void togglePlayback() {
		if(playing){
			pause();
		}
		else{
			startPlayback();
		}
	}
	
	/**
	 * Base post bundle from PostingHelper for a video creation ("cr_vid") carrying this screen's
	 * parentId and event details; buildPostBundle adds the rest.
	 */
	public Bundle buildVideoBundle(String folderName) {
		PostingHelper postingHelper = new PostingHelper(folderName, null);
		return postingHelper.createBundle(false, 0, null, true, false, parentId, "cr_vid", eventDetails);
	}

	/**
	 * Replaces every ".mp4" in the path, so "/x/TEMP/a.mp4" becomes "/x/TEMP/a.webp"; a path
	 * without ".mp4" comes back unchanged.
	 */
	private String toWebpPath(String inputPath) {
		return inputPath.replace(".mp4",".webp");
	}

	/**
	 * Starts from buildVideoBundle, lets PostingHelper fill the post fields, then adds the sizes,
	 * duration and flags the next step reads.
	 */
	private Bundle buildPostBundle(boolean replyMode, String channels, String randomUnique, String jobId, boolean isGallery, String compressedWebpName, String compressedVideoName) {
		String rawMediaPath = sourceFilePath;
		PostingHelper postingHelper = new PostingHelper(randomUnique, null);
		Bundle bundle = buildVideoBundle(randomUnique);
		postingHelper.fillPostBundle(bundle, replyMode, channels, randomUnique, compressedWebpName, compressedVideoName, false, folderName, rawMediaPath, null, jobId, isGallery);
		bundle.putSerializable("eventDetailsDTO", eventDetails);
		bundle.putString("OG_VID_DIM", originalVideoDim);
		bundle.putString("OG_DIM", originalDim);
		// originalDim is split on "x": "1920x1080" gives 1920 and 1080. If onCreate had no extras,
		// it stays "" and parseInt throws. The catch in onNextClicked handles that.
		bundle.putInt("ACT_PREVIEW_WIDTH", Integer.parseInt(originalDim.split("x")[0]));
		bundle.putInt("ACT_PREVIEW_HEIGHT", Integer.parseInt(originalDim.split("x")[1]));
		bundle.putBoolean("IS_FROM_PREVIEW", true);
		bundle.putBoolean("CONTAINS_AUDIO", false);
		bundle.putString("FILENAME", folderName);
		// Duration is stored in seconds, so 15500 ms becomes 15.5f; it is 0 if the player never
		// prepared.
		bundle.putFloat("VID_DURATION", ((float)videoDuration) / 1000);
		bundle.putBoolean("IS_CREATOR_PORTRAIT", true);
		bundle.putBoolean("forDirectOneToOnePost", false);
		// SELECTIONMODE is 0 for a reply not from the gallery and 1 for a gallery pick outside
		// reply mode; when both or neither hold, the key is left unset.
		if (replyMode || isGallery) {
			if (replyMode && !isGallery) {
				bundle.putInt("SELECTIONMODE", 0);
			} else if (!replyMode && isGallery) {
				bundle.putInt("SELECTIONMODE", 1);
			}
		}
		return bundle;
	}

	/**
	 * Hides the button and shows progress, then does the work 1 s later on the UI thread. The
	 * button comes back even if the work throws, because every exception is caught and reported.
	 */
	private void onNextClicked(View v) {
		ProgressBar progress = findViewById(R.id.indeterminateBar);
		progress.setVisibility(View.VISIBLE);
		v.setVisibility(View.INVISIBLE);
		// The work runs 1000 ms later on the UI thread, after the progress bar has been shown.
		progress.postDelayed(() -> {
			try {
				String randomUnique = CommonHelper.generateUploadFileName();
				// May be null, because extractFrame returns null when the retriever throws.
				Bitmap thumbnail = extractFrame();
				File inputPath = CommonHelper.createVideoFile(PreviewVideoActivity.this, "TEMP", folderName + ".mp4");
				if (inputPath != null) {
					String compressedFile = inputPath.getAbsolutePath();
					String compressedWebpName = toWebpPath(compressedFile);
					// The last path segment names the thumbnail file, so ".../TEMP/abc.webp" gives
					// "abc.webp".
					String[] tempName = compressedWebpName.split("/");

					PersistableBundleCompat jobExtras = new PersistableBundleCompat();
					jobExtras.putString("RAW_VID_PATH", sourceFilePath);
					jobExtras.putString("OG_VID_DIM", originalVideoDim);
					jobExtras.putString("OG_DIM", originalDim);
					jobExtras.putString("OG_DIM", previewDim);
					jobExtras.putBoolean("CONTAINS_AUDIO", false);
					jobExtras.putBoolean("IS_GALLERY", false);
					jobExtras.putString("FINAL_FOLDER_PATH", folderName);
					jobExtras.putString("FINAL_VID_PATH", compressedFile);
					jobExtras.putString("UNIQUEID", randomUnique);
					jobExtras.putBoolean("ISLINKSHARED", StoryFields.isEnabled());
					// A preferences file named by the generated id starts with ISCOMPLETE and
					// ISFAILED false; commit writes synchronously, so the flags are stored before
					// the job is scheduled.
					SharedPreferences preferences = getSharedPreferences(randomUnique, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ISCOMPLETE", false);
					editor.putBoolean("ISFAILED", false);
					editor.commit();
					int jobId = VideoJobFactory.scheduleVideoProcessJob(jobExtras);

					// The thumbnail is saved in TEMP as WEBP at quality 50.
					CommonHelper.saveBitmap(this, thumbnail, tempName[tempName.length - 1], "TEMP", Bitmap.CompressFormat.WEBP, 50);
					// A job id of 0 reaches the post bundle as null; any other id is passed as its
					// decimal string.
					Bundle nextBundle = buildPostBundle(replyMode, channels, randomUnique, jobId != 0 ? jobId + "" : null, false, compressedWebpName, compressedFile);
					findViewById(R.id.indeterminateBar).setVisibility(View.GONE);
					controlsFragment.startWithArguments(nextBundle);
				} else {
					AppUtils.showErrorMessage("Can not post file error", this);
				}
			} catch (Exception e) {
				progress.setVisibility(View.GONE);
				AppUtils.showErrorMessage("Can not post file error", this);
			}
			// Reached on every outcome of the delayed block, so the button comes back whether the
			// bundle was built, the file was null or an exception was caught.
			v.setVisibility(View.VISIBLE);
		}, 1000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_video);

		videoView = findViewById(R.id.fullscreen_content);
		retriever = new MediaMetadataRetriever();
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// Without extras the source path stays null, the size strings stay empty and no
				// data source is set.
				sourceFilePath = bundle.getString("SOURCEFILEPATH");
				replyMode = bundle.getBoolean("IS_REPLYMODE", false);
				channels = bundle.getString("CHANNELS", channels);
				inputMode = bundle.getInt("INPUTMODE", inputMode);
				parentId = bundle.getInt("parentId", parentId);
				bundle.getBoolean("ISPUBLIC", false);
				// The folder name is the parent directory, so "/a/b/clip.mp4" gives "b"; the path
				// needs at least two segments or the index is out of range.
				String[] temp = sourceFilePath.split(File.separator);
				folderName = temp[temp.length - 2];

				eventDetails = (EventsDataDTO) bundle.get("eventDetailsDTO");
				videoView.setVideoURI(Uri.parse(sourceFilePath));
				retriever.setDataSource(sourceFilePath);
				// Metadata strings are parsed as integers; missing metadata makes Integer.valueOf
				// throw here.
				int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				// The height goes first, so a clip 1080 wide and 1920 high gives "1920x1080".
				String widthHeight = videoHeight +"x"+ videoWidth;
				originalVideoDim = previewDim = originalDim = widthHeight;

			}
		}
		
		addControlsFragment();
		// Once prepared, the player loops, records its length for VID_DURATION and starts.
		videoView.setOnPreparedListener(mp -> {
			mp.setLooping(true);
			videoDuration = mp.getDuration();
			videoView.requestFocus();
			videoView.start();
		});

		videoView.setOnClickListener(v -> {
			togglePlayback();
		});

		TextView nextButton = (TextView) findViewById(R.id.next_button);
		nextButton.setOnClickListener(v -> onNextClicked(v));
		Resources resources = nextButton.getContext().getResources();
		// Reply mode labels the button with the send text and icon; otherwise it reads next.
		nextButton.setText(replyMode ? resources.getString(R.string.send) + "  " + resources.getString(R.string.icon_send_nfs) : resources.getString(R.string.next));

		findViewById(R.id.btn_previewvid_close).setOnClickListener(v -> {
			onBackPressed();
		});
	}

	@Override
	protected void onDestroy() {
		try {
			// Failures while releasing the retriever are only printed, so super.onDestroy still
			// runs.
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Playback is started here as well as from the prepared listener.
		startPlayback();
	}

	/**
	 * Takes the frame at 1000 microseconds (1 ms), the unit getFrameAtTime uses; returns null if
	 * the retriever throws.
	 */
	public Bitmap extractFrame() {
		Bitmap frameBitmap = null;
		try {
			frameBitmap = retriever.getFrameAtTime(1000);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return frameBitmap;
	}
}
