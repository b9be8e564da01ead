/*
 * Prepares the blank media a template is built on and records in mode which kind of setup ran. The
 * methods act on the shared CreatorController's camera fragment: showBlankImage loads a bundled
 * blank image. createVideo copies a bundled blank clip, then either loads it directly, merges
 * several copies of it before loading, or loads a gallery video the user picked. chooseMaxTime
 * builds a dialog from four fixed durations plus the device's videos and passes the choice to
 * createVideo.
 */
package com.welderex.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.welderex.creator.CreatorController;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.WelderexHelper;
import com.welderex.video.merge.VideoMerger;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects template and its properties
 */
public class TemplateChooser {

	/**
	 * Static but assigned in the constructor, so each new TemplateChooser replaces the controller
	 * for every instance.
	 */
	private static CreatorController appState;
	private boolean portrait;
	private String templateName;
	/**
	 * Stays -1 until a setup method runs. showBlankImage sets 0, createVideo with load false sets
	 * 1, and prepareTemplate sets 2.
	 */
	private int mode = -1;
	private Activity activity;
	private String selectedPath = null;
	/**
	 * Kept on the instance so the dialog listener in chooseMaxTime can map a clicked index back to
	 * a path.
	 */
	List<String> videoPaths = null;

	public TemplateChooser(Activity activity, CreatorController appState) {
		TemplateChooser.appState = appState;
		this.activity = activity;
	}

	/**
	 * Queries the external MediaStore files table synchronously for video entries, newest first.
	 * It keeps each DATA path whose MIME type is null or lacks "gif". An exception mid-loop is
	 * printed and the paths collected so far are returned; the cursor is closed either way.
	 */
	private List<String> loadVideoPaths() {
		List<String> videoPaths = new ArrayList<String>();
		String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE,
				MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DISPLAY_NAME };
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		Uri uri = MediaStore.Files.getContentUri("external");
		String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
		Cursor cursor = new CursorLoader(activity, uri, projection, selection, null, sortOrder).loadInBackground();
		cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE);
		try {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				String imgType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
				if (imgType == null || !imgType.contains("gif"))
					videoPaths.add(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return videoPaths;
	}

	public void prepareTemplate() {
		mode = 2;
		appState.getCameraFragment().setGalleryMode(true);
		appState.getCameraFragment().setEventAppliedMode(true);
	}

	public void setTemplateName(String name) {
		this.templateName = name;
	}

	public void createDefaultVideo(boolean longClick) {
		// A time of 0 makes createVideo load a clip directly without merging.
		createVideo(longClick, 0);
	}

	public void createVideo(boolean load, int time) {
		// Only a non-load call changes mode, so createDefaultVideo(true) leaves the previous mode
		// in place.
		if (!load)
			mode = 1;
		final VideoMerger videoMerger = new VideoMerger();
		final String blankPath = WelderexHelper.createVideoFile(activity, "TEMP/template", "blank_template.mp4").getAbsolutePath();
		String loadPath;

		loadPath = WelderexHelper.copyAssetToStorage(activity, "Assets", "eventVid/portrait_blank.mp4", "blank_template.mp4");
		// A gallery pick from chooseMaxTime replaces the bundled clip and forces time to 0, so the
		// picked video loads as it is.
		if (selectedPath != null && !selectedPath.equals("")) {
			loadPath = selectedPath;
			time = 0;
		}
		if (time == 0) {
			appState.getCameraFragment().validateAndLoadVideo(loadPath, false, false);
			return;
		}
		// the same clip is repeated once per time unit
		String[] clips = new String[time];
		for (int i = 0; i < time; i++) {
			clips[i] = loadPath;
		}
		// The merger writes into blankPath, and the callback loads that file once the merge
		// signals through the handler.
		videoMerger.merge(clips, blankPath, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				appState.getCameraFragment().validateAndLoadVideo(blankPath, false, false);
				return false;
			}
		});

	}

	public void showBlankImage() {
		// Does nothing, not even setting mode, unless the controller's current screen is "cr_img".
		if ("cr_img".equals(appState.getCurrentScreen())) {
			mode = 0;
			if (portrait)
				appState.getCameraFragment().loadImage("eventImage/portrait_blank.webp", true, true);
			else
				appState.getCameraFragment().loadImage("eventImage/landscape_blank.webp", true, true);
		}
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	public int getMode() {
		return mode;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	public void chooseMaxTime() {
		// Cleared so a path picked in an earlier dialog does not carry into this one.
		selectedPath = null;
		videoPaths = loadVideoPaths();
		// The first four entries are the labels "10 sec" to "40 sec", built by appending "0 sec"
		// to i+1. The rest are video paths, offset by 4.
		CharSequence[] chooseTime = new CharSequence[4 + videoPaths.size()];
		for (int i = 0; i < chooseTime.length; i++) {
			if (i < 4)
				chooseTime[i] = "" + (i + 1) + "0 sec";
			else
				chooseTime[i] = videoPaths.get(i - 4);
		}
		AlertDialog dialog = new AlertDialog.Builder(activity).setItems(chooseTime, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item >= 4) {
					selectedPath = videoPaths.get(item - 4);
				}
				// A duration item i becomes a clip count of (i+1)*2; for example, "30 sec" at
				// index 2 gives 6 copies. Path items also pass a count, but the stored
				// selectedPath makes createVideo reset it to 0.
				createVideo(false, (item + 1) * 2);
			}
		}).create();
		dialog.setTitle("Select max template time");
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

}
