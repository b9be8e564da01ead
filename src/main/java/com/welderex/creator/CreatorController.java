/*
 * Coordinates the creator screen: it holds the media fragment, the video and image editor
 * controllers with their tool fragments, and the text fragment, and switches between the "cr_vid",
 * "cr_img" and "cr_txt" screens. switchScreen records the new screen through setCurrentScreen2,
 * finds or creates the CreatorMediaFragment by its tag, wires the matching tool through
 * setCurrentScreen and commits the fragment transaction. refreshViews later attaches the editors
 * to the fragment's root view once that view exists. Music and logo widgets are built here and
 * registered with PageManager, the static page and timeline store shared with other classes. Most
 * other methods route actions, pausing, editor closing and undo by the current screen string, and
 * many accessors return the same activity, fragment or controller under different names.
 */
package com.welderex.creator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welderex.CreatorActivity;
import com.welderex.custom.WidgetPanelFragment;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBar;
import com.welderex.element.EditBarBase;
import com.welderex.element2.LogoWidget;
import com.welderex.element2.MusicWidget;
import com.welderex.search_tabs.NonSwipableViewPager;
import com.welderex.model.EventsDataDTO;
import com.welderex.player.AndroidPlayer;
import com.welderex.ui.ActionCallback;
import com.welderex.ui.CameraRecordFragment;
import com.welderex.ui.CaptionFragment;
import com.welderex.ui.CaptureControlsFragment;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.ui.CreatorTextFragment;
import com.welderex.ui.ImagePostController;
import com.welderex.ui.VideoRecorderController;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.profile.model.FormSetDto;
import app.profile.model.SoundInfo;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreatorController {

    private CreatorMediaFragment cameraFragment;
    private VideoRecorderController videoEditor;
    private CaptionFragment textPanel;
    private CaptureControlsFragment imageTool;
    /**
     * Tool handed to cameraFragment.setTool; setCurrentScreen points it at videoTool or imageTool.
     */
    private CreatorCanvasPage activeTool = null;
    private CreatorTextFragment textEditor;
    /**
     * The two parents between which moveContainerView moves pageView; either may stay null until
     * moveContainerView fills it in from its argument.
     */
    public ViewGroup leftContainer, rightContainer;
    /**
     * True while pageView sits in the right container, false while it sits in the left one.
     */
    private boolean containersSwapped = false;
    private View contentView;
    private View pageView;

    /**
     * Reset to 0 whenever setHasChanges clears the changes flag.
     */
    private int mode = 0;
    private boolean busy = false;
    private boolean locked = false;
    /**
     * Routing key read by most methods: "cr_vid", "cr_img", "cr_txt", or empty before the first
     * switch. Only setCurrentScreen2 changes it.
     */
    private String currentScreen = "";
    private ImagePostController imageEditor;
    private ActionCallback overlayListener;
    private AndroidPlayer listener = null;
    /**
     * Fragment that owns the active tool: cameraFragment on the image and video screens,
     * textEditor on the text screen. initVideoEditor calls host.getActivity(), so host has to be
     * set before the video editor is first built.
     */
    private CreatorCanvasFragment host = null;
    private int[] screenSize = null;
    private EventsDataDTO eventData;
    private boolean previewReady = false;
    /**
     * Logo widget, created once in addLogoWidget and reused on later calls.
     */
    private LogoWidget imageWidget = null;
    private String tempFilePath = null;
    private boolean trimmed = false;
    private boolean hasChanges = false;
    private boolean keepAudio = false;
    private CreatorActivity activity;
    private boolean paused = false;
    private boolean portraitMode = true;
    private CameraRecordFragment videoTool;
	private boolean drawing = false;

    /**
     * Static, so it is shared by every CreatorController instance.
     */
    private static BaseElement pendingItem;
    /**
     * Record size from setRecordSize; if it arrives before the video editor exists,
     * initVideoEditor applies it at creation.
     */
    private int[] recordSize = null;
    public EditBar overlayHelper = null;
    private boolean saving = false;

    private TextView captureIcon;
    private boolean overlayShown = false;
    public boolean active;
    public int[] tempSize;
    private int containerId;
    public static ElementTabsBuilder sharedState = new ElementTabsBuilder();

    /**
     * Only stores its arguments and passes null to PageManager.setSession. No fragment or editor
     * exists until switchScreen runs.
     */
    public CreatorController(CreatorActivity activity, int containerId, int[] screenSize, boolean isPortrait, boolean autoStart) {
        this.activity = activity;
        this.screenSize = screenSize;
        portraitMode = isPortrait;
        PageManager.setSession(null);
        this.containerId = containerId;
    }

    /**
     * Looks the view up in the activity on first use and caches it, so the activity's layout must
     * already contain R.id.button_capture_icon when this is first called.
     */
    private TextView getCaptureIcon() {
        if (captureIcon == null) {
            captureIcon = (TextView) getActivity().findViewById(R.id.button_capture_icon);
        }
        return captureIcon;
    }

    /**
     * Leaves every field at its default, including activity, so methods that reach the activity
     * cannot be used on an instance built this way.
     */
    public CreatorController() {
        AppLog.debug("", "");
    }

    /**
     * Builds the video controller and its CameraRecordFragment together, once, and only after
     * contentView is known. The tool gets the overlay listener and is registered with the
     * controller before the controller is attached to the overlay views, the widget view and the
     * widget pager in contentView.
     */
    private void initVideoEditor() {
        if (videoEditor == null && contentView != null) {

            videoEditor = new VideoRecorderController(cameraFragment);
            videoTool = new CameraRecordFragment(videoEditor);
            videoTool.setStateListener(overlayListener);
            videoEditor.setTool(videoTool);

            // Replays a size that setRecordSize stored before this controller existed.
            if (recordSize != null) {
                videoEditor.onRecordSizesChanged(recordSize);
            }
            videoEditor.attach((RelativeLayout) contentView.findViewById(R.id.rlOverLay), (RelativeLayout) contentView.findViewById(R.id.rlOverLayCameraAddWidget), (NonSwipableViewPager) contentView.findViewById(R.id.pagerWidgetCamera));
            videoTool.onViewReady(activity.getOverlayLayout(), host.getActivity());
            videoTool.bindTimeDisplay(contentView);
        }
    }

    /**
     * Collects the pages whose isInstance() is true, then removes them in a second pass, so the
     * walk over livePages is not disturbed if removePage changes that list. A null list from
     * PageManager is skipped.
     */
    public void removeSelectedItems() {
        ArrayList<BaseElement> livePages = PageManager.getLivePages();
        if (livePages != null) {
            List<BaseElement> liveEvents = new ArrayList<>();
            int i = 0;
            while (i < livePages.size()) {
                BaseElement livePage = livePages.get(i);
                if (livePage.isInstance()) {
                    liveEvents.add(livePage);
                }
                i++;
            }
            int j = 0;
            while (j < liveEvents.size()) {
                PageManager.removePage(liveEvents.get(j));
                j++;
            }
        }
    }

    public void removeImageWidget() {
        if (imageWidget != null)
            PageManager.removeWidget(imageWidget);
    }

    public EventsDataDTO getEventData() {return eventData;}

    public void setEventData(EventsDataDTO data) {this.eventData = data;}

    /**
     * Both cameraFragment and imageEditor must already exist, because neither is null-checked
     * here.
     */
    public void disableEditing() {
        cameraFragment.setEditMode(false);
        imageEditor.setEditMode(false);
    }

    /**
     * Copies eventData into currentEvents, so hasEvents follows whatever setEventData stored last.
     */
    public void reloadEvents() {setCurrentEvents(getEventData());}

    public boolean isLocked() {return locked;}

    public void setLocked(boolean value) {this.locked = value;}

    /**
     * Reads the static player without a null check, so a player must exist when the current sound
     * is removed.
     */
    private void resetCameraFlag() {
        CreatorMediaFragment.videoPlayer.setAudioEnabled(false);
    }
    public void setOverlayListener(ActionCallback overlayListener) {
        this.overlayListener = overlayListener;
    }

    public boolean isHasChanges() {
        return hasChanges;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void setDrawing(boolean value) {
        drawing = value;
    }

    /**
     * Setting the screen first runs onScreenChanged, which takes imageTool off cameraFragment and
     * hides the capture icon. The capture button is bound after that, and the recorder's timer,
     * preview, surface and gallery flags are all turned off when a video editor exists.
     */
    public void switchToImage() {

        setCurrentScreen2("cr_img");
        imageTool.bindCaptureButton();

        if (getVideoEditor() != null) {
            getVideoEditor().getRecorderListener().hideStartTimer(false);
            getVideoEditor().getRecorderListener().onPreviewChanged(false);
            getVideoEditor().getRecorderListener().onSurfaceChanged(false);
            getVideoEditor().getRecorderListener().setGalleryVisible(false);
        }
    }

    /**
     * Recording starts only when the media fragment is not editing a video and the image
     * controller is inactive; otherwise a toast is shown. The recorder's timer and preview flags
     * are set to true in both cases.
     */
    public void startVideo() {
        if (!getCameraFragment().isVideoEditing() &&  !getImageEditor().isControllerActive()) {
              startRecording();
        }
        else {
            AppUtils.showLongToast("Recording not available", activity);
        }
        if (getVideoEditor()!=null)
        {
            getVideoEditor().getRecorderListener().hideStartTimer(true);
            getVideoEditor().getRecorderListener().onPreviewChanged(true);
        }
    }

    public boolean hasEvents() {return currentEvents != null;}

    /**
     * videoTool must already exist, which initVideoEditor ensures when the video screen is wired.
     */
    private void startRecording() {

        videoTool.attachTouchListener();
        setCurrentScreen2("cr_vid");
    }

    public void onIdle() {

    }

    public boolean isTrimmed() {return trimmed;}

    /**
     * Moves pages on the timeline to the new timestamps in PageManager's scale map. The i-th back
     * page is paired with the i-th front page by key order, so front must have at least as many
     * keys as backPages. A back page moves only when it shares an element with its front page and
     * that front key is in the map; it then keeps its offset from that key. Example: back 1500,
     * front 1000, map 1000→2000 gives 1500−1000+2000 = 2500.
     */
    public void reorderTimeline() {
            // Works on copies: front is read and later rewritten, backPages is only read, and
            // reordered collects the result that replaces the back pages.
            SparseArray<ArrayList<BaseElement>> front = PageManager.copyFrontPages(), backPages ,reordered;
            Map<Integer, Integer> delta = PageManager.getScaleMap();

            backPages = PageManager.copyBackPages();
             reordered = PageManager.copyBackPages();

            // Moved entries are gathered apart and put back only after the loop, so a new key
            // cannot overwrite an entry that still has to be moved.
            SparseArray<ArrayList<BaseElement>> movedBack = new SparseArray<>();
            for (int i = 0; i < backPages.size(); i++) {

                int oldTs = backPages.keyAt(i);
                ArrayList<BaseElement> back = backPages.get(oldTs);
                int newTs = front.keyAt(i);
                ArrayList<BaseElement> newBack = front.get(newTs);
                boolean alreadyScaled = false;
                for (BaseElement element : back) {
                    if (newBack.contains(element)) {
                        alreadyScaled = true;
                        break;
                    }
                }
                // A back page with no shared element, or whose front key has no entry in the map,
                // stays under its old key in reordered.
                if (alreadyScaled) {
                    if (delta.containsKey(newTs)) {
                        int neu = (oldTs - newTs) + delta.get(newTs);
                        reordered.remove(oldTs);
                        movedBack.put(neu, back);
                    }
                }
            }
            for (int k = 0; k < movedBack.size(); k++) {
                reordered.put(movedBack.keyAt(k), movedBack.valueAt(k));
            }
            PageManager.setBackPages(reordered);

            if (delta.size() > 0) {
                //rebuild front pages with adjusted timestamps
                SparseArray<ArrayList<BaseElement>> moved = new SparseArray<>();
                // Every old key is removed before any new key is written, for the same reason.
                // With 1000→2000 and 2000→3000, writing 2000 at once would overwrite the page that
                // must still move to 3000.
                for (int timestamp : delta.keySet()) {
                    int newTimestamp = delta.get(timestamp);
                    ArrayList<BaseElement> page = front.get(timestamp);
                    front.remove(timestamp);
                    moved.put(newTimestamp, page);
                }
                for (int k = 0; k < moved.size(); k++) {
                    front.put(moved.keyAt(k), moved.valueAt(k));
                }
                PageManager.setFrontPages(front);
            }

    }

    public boolean isEnded() {return ended;}
    boolean ended = false;

    /**
     * Only asks the current host fragment to bind its views again.
     */
    public void stopCurrentScreen() {
        host.bindViews();
    }

    /**
     * Toggles the post's sound, which is kept on the first page's form set. With no sound yet it
     * fills a SoundInfo and adds a track. With a different FILE_ID it refills the existing one and
     * adds a new track. With the same FILE_ID it removes the sound, turns the player's audio off
     * and shows the "audio removed" notice. The first page is read outside the try, so a failure
     * there is not caught.
     */
    public MusicWidget addAudio(JsonObject json, View contextElm, EditBarBase dialog, boolean isMp3,boolean isBottombar) {
        MusicWidget musicWidget = null;
        Resources resources = activity.getResources();
        FormSetDto currentRecording = PageManager.getFirstPage().getFormSetDTO();
        CreatorActivity ctx = CreatorActivity.cameraController.getActivity();
        try {
            SoundInfo data = currentRecording.getSoundDTO();
            String muisicPath = WelderexHelper.jsonNodeToString(json.get("MUSIC_FILE_PATH"));
            String id = WelderexHelper.jsonNodeToString(json.get("background"));
            String fileId = WelderexHelper.jsonNodeToString(json.get("FILE_ID"));
            // Evaluated as (path starts with "http" and is non-null) or isMp3. A remote path, or a
            // caller that says the file is an MP3, marks the track as external rather than a file
            // in the app's Assets directory.
            boolean externalData = (muisicPath != null && muisicPath.startsWith("http") || isMp3);
            if (data == null) {
                data = new SoundInfo();
                data = fillAudioData(activity, data, id, json, contextElm, externalData);
                currentRecording.setSoundDTO(data);
                musicWidget = addAudioTrack(json, id, muisicPath, resources, ctx, fileId, externalData, isBottombar);
            } else if (!("" + data.get("FILE_ID")).equals(fileId)) {
                data = fillAudioData(activity, data, id, json, contextElm, externalData);
                currentRecording.setSoundDTO(data);
                musicWidget = addAudioTrack(json, id, muisicPath, resources, ctx, fileId, externalData, isBottombar);
            } else {
                data.remove("ELM_");
                currentRecording.setSoundDTO(null);
                resetCameraFlag();

                CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_audio), resources.getString(R.string.audio_removed), false);
            }
            // In all three branches, the shared player, when present, gets resumePlayback and then
            // pause, in that order.
            if (CreatorMediaFragment.videoPlayer != null) {
                CreatorMediaFragment.videoPlayer.resumePlayback();
                CreatorMediaFragment.videoPlayer.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs on every path, including removal, so the first page's form set is always given back
        // to PageManager.
        PageManager.addToHead(currentRecording);
        if (dialog != null) {
            dialog.dismiss();
        }
        return musicWidget;
    }

    /**
     * Builds the music widget from the JSON config and registers it with PageManager. A "NoMusic"
     * key clears the path, skips loading and mutes the player and clears its overlays. Any other
     * key loads the track and resets the player's view. isMp3 here is the caller's external flag.
     */
    private MusicWidget addAudioTrack(JsonObject json, String id, String muisicPath, Resources resources, Context ctx, String fkey, boolean isMp3, boolean isBottom) {
        if ("NoMusic".equals(fkey)) {
            muisicPath = null;
        }
            // Writes a default widget type of 1 into the caller's JSON object before the factory
            // reads it.
            if (json.get("WIDGET_TYPE") == null) {
                json.addProperty("WIDGET_TYPE", Integer.valueOf(1));
        }
        MusicWidget musicWidget = (MusicWidget) WidgetFactory.buildWidgetFromConfig(json, activity, null, true);
        String url = muisicPath;
        // Local tracks are addressed as a file named by id under the app's external "Assets"
        // directory; external tracks use the given path as is.
        if (url != null) {
            if (!isMp3)
                url = ctx.getExternalFilesDir("Assets").getAbsolutePath() + "/" + id;
        }
        // Only external tracks loop. The widget starts at position (0,0) with sf and st set to 0,
        // and its FILE_ID is the background id, not fkey.
        musicWidget.setLooping(isMp3);
        musicWidget.savePosition(0, 0);
        musicWidget.putProperty("sf", 0);
        musicWidget.putProperty("st", 0);
        musicWidget.putProperty("FILE_ID", id);
        WelderexHelper.jsonNodeToString(json.get("FILE_ID"));
        if (!"NoMusic".equals(fkey)) {
            musicWidget.loadMusic(url, 1, isMp3);
        }

        if (CreatorMediaFragment.videoPlayer != null) {
            if ("NoMusic".equals(fkey)) {
                CreatorMediaFragment.videoPlayer.clearOverlays();
                CreatorMediaFragment.videoPlayer.setVolume(0,0);
                CreatorMediaFragment.videoPlayer.setMuted(true);
            } else {
                CreatorMediaFragment.videoPlayer.setAudioEnabled(false);
                CreatorMediaFragment.videoPlayer.resetView();
            }
        }
            // The widget's item is added before the widget itself is inserted at index 0.
            PageManager.addItem(musicWidget.getItem());
        PageManager.addWidget(0, musicWidget);

        if(isBottom){
            // A missing EXTRA_MSG counts as 0, and showFeedback shows nothing for 0.
            int type = json.get("EXTRA_MSG") != null ? json.get("EXTRA_MSG").getAsInt() : 0;

            showFeedback(type, resources);
        }
        return musicWidget;
    }

    /**
     * Records the FILE_ID, the external flag and the URL, and keeps contextElm under "ELM_", the
     * key addAudio removes when the sound is switched off. Errors are printed and the possibly
     * half-filled object is still returned.
     */
    private SoundInfo fillAudioData(Context ctx, SoundInfo data, String path, JsonObject json, View contextElm, boolean isMp3) {
        try {
            data.set("FILE_ID", WelderexHelper.jsonNodeToString(json.get("FILE_ID")));
            data.setIsOutSide(isMp3);
            if (!isMp3) {
                // Same path rule as addAudioTrack: a local file under the external "Assets"
                // directory, named by the background id.
                data.setUrl(ctx.getExternalFilesDir("Assets").getAbsolutePath() + "/" + path);
            } else {
                data.setUrl(WelderexHelper.jsonNodeToString(json.get("MUSIC_FILE_PATH")));
            }
            data.set("ELM_", contextElm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Maps a tune type to an icon and message: −1 mute, 1 to 5 the tune moods, 100 gallery music.
     * Any other value, 0 included, shows nothing.
     */
    private void showFeedback(int type, Resources resources) {
        if (type == -1) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_mute), resources.getString(R.string.mute), false);
        } else if (type == 1) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_happy), resources.getString(R.string.happy_tune_added), false);
        } else if (type == 2) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_steady), resources.getString(R.string.steady_tune_added), false);
        } else if (type == 3) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_country), resources.getString(R.string.country_tune_added), false);
        } else if (type == 4) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_sad), resources.getString(R.string.sad_tune_added), false);
        } else if (type == 5) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_playful), resources.getString(R.string.playful_tune_added), false);
        } else if (type == 100) {
            CreatorActivity.cameraController.showSwipeTutorial(resources.getString(R.string.icon_audio), resources.getString(R.string.gallery_music_added), false);
        }
    }

    /**
     * Places the logo in two deferred steps. After 100 ms on the looper of the calling thread (so
     * that thread needs a Looper), work moves to the UI thread. There the logo is attached to the
     * layout of the current screen, and 20 ms later its position is saved. Nothing is placed
     * unless a logo path exists, the file exists and the camera width is above 1.
     */
    public void addLogoWidget() {
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String path = WelderexHelper.getLogoPath(activity);
                        // Takes the earlier logo out of PageManager first, so repeated calls do
                        // not register it twice.
                        removeImageWidget();
                        if (path != null && CreatorMediaFragment.cameraWidth > 1) {
                            if (new File(path).exists()) {
                                // The widget is created once. loadLogo and placeLogo run again on
                                // every call, and twice on the first one.
                                if (imageWidget == null) {
                                    imageWidget = new LogoWidget(activity);
                                    imageWidget.loadLogo(path);
                                    imageWidget.placeLogo();
                                }
                                imageWidget.loadLogo(path);
                                imageWidget.placeLogo();
                                // Detaches the view from any earlier parent, because a view that
                                // already has a parent cannot be added to another ViewGroup.
                                if (imageWidget.getView().getParent() != null) {
                                    ((ViewGroup) imageWidget.getView().getParent()).removeView(imageWidget.getView());
                                }
                                // On the text screen the view is not attached, but the delayed
                                // position step below still runs.
                                if (getCurrentScreen().equals("cr_img")) {
                                    if (imageEditor != null && imageEditor.getContentLayout() != null) {
                                        imageEditor.getContentLayout().addView(imageWidget.getView());
                                    }
                                } else if (getCurrentScreen().equals("cr_vid")) {
                                    if (videoEditor != null && videoEditor.getControlsLayout() != null) {
                                        cameraFragment.editListener.getOverlayContainer().addView(imageWidget.getView());
                                        imageWidget.removeAnimation();
                                    }
                                }
                                // The short delay means getX and getY are read after the view was
                                // added and placed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        float posX = imageWidget.getView().getX();
                                        float poxY = imageWidget.getView().getY();
                                        String dim = CreatorMediaFragment.originalVideoDim;
                                        String ogDim = CreatorMediaFragment.originalDim;
                                        // Both dimension strings have the form "WxH". On a
                                        // landscape creator the two parts of each are swapped
                                        // before scaling.
                                        String[] ret = dim.split("x");
                                        String[] og = ogDim.split("x");
                                        if (ret.length != 0) {
                                            if (!CreatorActivity.cameraController.getActivity().isPortrait()) {
                                                String temp = ret[0];
                                                ret[0] = ret[1];
                                                ret[1] = temp;
                                                temp = og[0];
                                                og[0] = og[1];
                                                og[1] = temp;
                                            }
                                            if (!"".equals(ret[0]) && !"".equals(ret[1]) && !"".equals("" + posX) && !"".equals("" + poxY)) {
                                                // Scaling is skipped when both parts of the video
                                                // dimensions are equal. Example: originalDim
                                                // "1080x1920" and originalVideoDim "540x960" turn x
                                                // 100 into 100/1920·960 = 50 and y 200 into
                                                // 200/1080·540 = 100.
                                                if (!ret[0].equals(ret[1])) {
                                                    posX = (float) ((Double.parseDouble("" +posX) / Double.parseDouble(og[1])) * (Double.parseDouble(ret[1])));
                                                    poxY = (float) ((Double.parseDouble("" + poxY) / Double.parseDouble(og[0])) * (Double.parseDouble(ret[0])));
                                                }
                                            }
                                        }


                                        // The position is saved with sf and st at 0, the widget is
                                        // added as page 0 and its item is registered before it
                                        // refreshes.
                                        imageWidget.savePosition(posX, poxY);
                                        imageWidget.putProperty("sf", 0);
                                        imageWidget.putProperty("st", 0.0f);
                                        PageManager.addPage(0, imageWidget, false);
                                        PageManager.addItem(imageWidget.getItem());
                                        imageWidget.refresh();
                                    }
                                }, 20);
                            }
                        }
                    }
                });
            }
        }, 100);
    }

	public void setMode(int mode) {
		this.mode = mode;
	}
    public int getMode() {
        return mode;
    }

    public void setBusy(boolean b) {this.busy = b;}
    public boolean isBusy() {

        return busy;
    }

    /**
     * Only the image and video screens receive actions; on the text screen or before any switch
     * the call does nothing.
     */
    public void handleAction(int action, boolean value) {
        if ("cr_img".equals(currentScreen)) {
            imageEditor.handleAction(action, value);
        } else if ("cr_vid".equals(currentScreen)) {
            cameraFragment.handleAction(action, value);
        }
    }

    /**
     * Wires the tool for a screen without changing currentScreen, which setCurrentScreen2 owns.
     * cameraFragment must be non-null. For video, the video editor is built if missing and its
     * tool becomes active. For images, the image controller and its tool are built once and the
     * video tool is deactivated. Text mode on the fragment is always turned off, whatever string
     * is passed.
     */
    public void setCurrentScreen(String screen) {
        if (screen.equals("cr_vid")) {
            if (videoEditor == null)
                initVideoEditor();
            activeTool = videoTool;
            host = cameraFragment;
            cameraFragment.setTool(activeTool);
            if (activeTool != null)
                activeTool.setOwner(host);
            if (contentView != null) {
                videoTool.bindTimeDisplay(contentView);

                videoTool.onViewReady(activity.getOverlayLayout(), host.getActivity());
            }

        } else if (screen.equals("cr_img")) {
            if (videoEditor == null && contentView != null) {
                initVideoEditor();
            }
            if (imageEditor == null) {
                imageEditor = new ImagePostController(cameraFragment);
                imageTool = new CaptureControlsFragment(imageEditor);
                imageEditor.setTool(imageTool);
            }

            activeTool = imageTool;
            host = cameraFragment;

            if (videoEditor != null && videoTool != null) {
                videoTool.deactivate();
            }

            cameraFragment.setTool(activeTool);
            activeTool.setOwner(host);
            if (contentView != null) {
                imageTool.onViewReady(activity.getOverlayLayout(), activity);
            }

            // Publishes the image controller's editor host through a static setter on
            // WidgetPanelFragment.
            WidgetPanelFragment.setEditorHost(imageEditor.editorHost);
        }
        cameraFragment.setTextMode(false);
    }

    /**
     * Does nothing until one of the initOverlayHelperWithLayouts methods or getEditToolbar has
     * created the edit bar.
     */
    public void initOverlayHelper(View imageHolder, RelativeLayout textContainer, final ViewGroup topContainer, View bottomContainer, RelativeLayout bottomLayout) {
        if (overlayHelper != null) {
            overlayHelper.startDrag(imageHolder, textContainer, topContainer, bottomContainer, bottomLayout);
        }
    }


    /**
     * Once the media fragment's root view exists, this stores it as contentView and attaches each
     * editor that exists but is not attached yet. The attached flags make repeated calls harmless.
     * The main text container is emptied each time.
     */
    public void refreshViews() {

        activity.getSupportFragmentManager();
        if (cameraFragment.rootView != null) {
            contentView = cameraFragment.rootView;
            if (imageEditor != null) {
                if (!imageEditor.isAttached()) {

                    if (imageEditor != null)
                        imageTool.onViewReady(activity.getOverlayLayout(), activity);
                    imageEditor.attach((RelativeLayout) cameraFragment.rootView.findViewById(R.id.rlOverLay),
                            (RelativeLayout) cameraFragment.rootView.findViewById(R.id.rlOverLayCameraAddWidget),
                            (NonSwipableViewPager) cameraFragment.rootView.findViewById(R.id.pagerWidgetCamera));
                    imageEditor.setAttached(true);
                }
            }
            if (videoEditor != null) {
                if (!videoEditor.isAttached()) {
                    if (videoTool != null) {
                        videoTool.bindTimeDisplay(cameraFragment.rootView);
                        videoTool.onViewReady(cameraFragment.rootView, activity);
                    }
                    videoEditor.attach((RelativeLayout) contentView.findViewById(R.id.rlOverLay), (RelativeLayout) contentView.findViewById(R.id.rlOverLayCameraAddWidget), (NonSwipableViewPager) contentView.findViewById(R.id.pagerWidgetCamera));
                    videoEditor.setAttached(true);
                }
            }
            if (contentView != null)
                ((RelativeLayout) contentView.findViewById(R.id.rlMainText)).removeAllViews();
        }
    }


    /**
     * Entering "cr_img" takes imageTool off the media fragment, and entering "cr_vid" takes
     * videoTool off. The capture icon is visible only on the video screen.
     */
    private void onScreenChanged(String screen) {

        if (cameraFragment != null) {
            if ("cr_img".equals(screen)) {
                if (imageTool != null) {
                    cameraFragment.removeTool(imageTool);
                }
            } else if ("cr_vid".equals(screen)) {
                if (videoTool != null) {
                    cameraFragment.removeTool(videoTool);
                }
            }
        }

        setCaptureIconVisible(screen.equals("cr_vid"));
    }

    private void setCaptureIconVisible(boolean value) {
        if (value) {
            getCaptureIcon().setVisibility(View.VISIBLE);
        }
        else {
            getCaptureIcon().setVisibility(View.GONE);
        }
    }

    /**
     * Closes the editors whatever visible is, then passes visible to the activity. On the video
     * and image screens both cameraFragment and imageEditor must exist. On the text screen they
     * are null-checked.
     */
    public void setEditorVisible(boolean visible) {
        if ("cr_vid".equals(currentScreen)) {
            cameraFragment.closeEditor();
            imageEditor.closeEditor();
        }
        if ("cr_img".equals(currentScreen)) {
            imageEditor.closeEditor();
            cameraFragment.closeEditor();
        }
        if ("cr_txt".equals(currentScreen)) {
            textEditor.closeEditor();
            if(cameraFragment!=null)
                 cameraFragment.closeEditor();
            if(imageEditor!=null)
                imageEditor.closeEditor();
        }
        activity.setEditorVisible(visible);
    }

    public static void setPendingItem(BaseElement item) {
        pendingItem = item;
    }

    public static BaseElement getPendingItem() {
        return pendingItem;
    }

    /**
     * Stores the size and publishes it as a "second x first" string. Example: {1280, 720} gives
     * "720x1280". An existing video editor is not told; only initVideoEditor passes the size on.
     */
    public void setRecordSize(int[] sizes) {

        recordSize = sizes;
        CreatorMediaFragment.originalDim = recordSize[1] + "x" + recordSize[0];
        AppLog.debug("ogDim", "Creator.java - setRecordSizes() " + CreatorMediaFragment.originalDim);
    }

    public void notifyItemSelected(BaseElement item) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    public void setListener(AndroidPlayer listener) {
        this.listener = listener;
    }

    /**
     * Keeps the bottom-bar feedback on by passing true.
     */
    public void addAudio(JsonObject json, View contextElm, EditBarBase dialog, boolean isMp3) {
        addAudio(json, contextElm, dialog, isMp3,true);
    }

    /**
     * currentEvents is separate from eventData. setEvents sets both, setEventData only eventData,
     * and reloadEvents copies one to the other.
     */
    private void setCurrentEvents(EventsDataDTO currentEvents) {
        this.currentEvents = currentEvents;
    }

    public EventsDataDTO getCurrentEvents() {
        return currentEvents;
    }

    private EventsDataDTO currentEvents = null;

    public void clearEvents() {
        currentEvents = null;
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * Also forwards the flag to the video tool when it exists.
     */
    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
        if (videoTool != null)
            videoTool.setOverlayShown(overlayShown);
    }

    /**
     * Switches the creator to a screen. The early return compares with ==, so it triggers for the
     * same String instance, such as the literals used in this class. For image and video, the
     * media fragment is looked up or created and its tool wired. For text, the text fragment is
     * created once and put into R.id.rlMainText. Image and video then add the media fragment to
     * containerId if needed, and place the logo once the camera width is known.
     */
    public void switchScreen(String screen) {

        if (screen == getCurrentScreen()) {
            return;
        }
        activity.clearTemplateViews();
        // currentScreen is updated before any wiring, so setCurrentScreen and the code it calls
        // already see the new screen.
        setCurrentScreen2(screen);
        activity.setTextModeVisible(true);
        CreatorActivity.cameraController.setCaptureIconText(true);
        FragmentManager fm = activity.getSupportFragmentManager();
        if (screen.equals("cr_vid") || screen.equals("cr_img")) {
            // The lookup tag is the same simple class name used when the fragment is added below,
            // so an earlier instance is reused.
            cameraFragment = (CreatorMediaFragment) fm.findFragmentByTag(CreatorMediaFragment.class.getSimpleName());
            // A new fragment gets its tool wired before its arguments are set and before it is
            // added to the container.
            if (cameraFragment == null) {
                cameraFragment = new CreatorMediaFragment();
                setCurrentScreen(screen);
                Bundle args = new Bundle();
                args.putIntArray("SCREEN_SIZE", screenSize);
                args.putBoolean("IS_CREATOR_PORTRAIT", portraitMode);
                cameraFragment.setArguments(args);
            } else {
                setCurrentScreen(screen);
            }
            cameraFragment.prepare();
        } else if (screen.equals("cr_txt")) {
            if (textEditor != null) {
                textPanel.attachRootView(textEditor.getView());
            } else {
                if (contentView != null)
                    ((RelativeLayout) contentView.findViewById(R.id.rlMainText)).removeAllViews();
                textPanel = new CaptionFragment();
                textEditor = new CreatorTextFragment(null, textPanel);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.rlMainText, textEditor);
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state, at the cost of that change possibly not being restored.
                ft.commitAllowingStateLoss();
            }
            cameraFragment.setTextMode(true);
            textPanel.setOverlayLayout(activity.getOverlayLayout());
            host = textEditor;
        }

        if (screen.equals("cr_vid") || screen.equals("cr_img")) {
            host = cameraFragment;
            FragmentTransaction ft = fm.beginTransaction();

            // A fragment already added is only rewired, so in that case setCurrentScreen runs
            // twice during one switch.
            if (!cameraFragment.isAdded()) {
                ft.replace(containerId, cameraFragment, CreatorMediaFragment.class.getSimpleName());
                ft.commitAllowingStateLoss();
            } else {
                setCurrentScreen(screen);
            }

            if (CreatorMediaFragment.cameraWidth > 1) {
                addLogoWidget();
            }
        }
    }

    /**
     * Shows the swipe tutorial overlay, which fades out afterwards.
     * @param title icon text, hidden when null
     * @param text message text
     * @param animated set true to slide it across the screen
     */
    public void showSwipeTutorial(String title, String text, boolean animated) {
        // Uses a 200 ms fade delay.
        showSwipeTutorialWithDelay(title, text, animated, 200);
    }

    /**
     * Shows the tutorial overlay and fades it out. Alpha is reset to 1 and any running animation
     * cleared, so a repeated call starts over. A null title hides the icon, while a null text
     * keeps the previous message.
     */
    public void showSwipeTutorialWithDelay(String title, String text, boolean animated, int delay) {
        final LinearLayout tutorialView = (LinearLayout) activity.findViewById(R.id.swipeAnimationTut);
        tutorialView.bringToFront();
        tutorialView.clearAnimation();
        tutorialView.setAlpha(1);
        TextView icon = (TextView) tutorialView.findViewById(R.id.swipeAnimationTutIcon);
        TextView textView = (TextView) tutorialView.findViewById(R.id.swipeAnimationTutTxt);

        int visibility = View.GONE;
        if (title != null) {
            icon.setText(title);
            visibility = View.VISIBLE;
        }
        icon.setVisibility(visibility);

        if (text != null) {
            textView.setText(text);
        }
        if (animated) {
            animateSlideIn(tutorialView);
        }

        // Fades from 1 to 0 over 700 ms, starting after the given delay.
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        DecelerateInterpolator sDecelerator = new DecelerateInterpolator(0.3F);
        alpha.setInterpolator(sDecelerator);

        alpha.setDuration(700);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // An AlphaAnimation does not keep its end value without fillAfter, so the view's own
            // alpha is set to 0 to keep it hidden.
            @Override
            public void onAnimationEnd(Animation animation) {
                tutorialView.setAlpha(0);
            }
        });
        alpha.setStartOffset(delay);
        // When animated, the slide that animateSlideIn just started is fetched back and combined
        // with the fade. The false argument lets each animation keep its own interpolator.
        if (animated) {
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(tutorialView.getAnimation());
            set.addAnimation(alpha);
            tutorialView.startAnimation(set);
        } else {
            tutorialView.setAnimation(alpha);
        }
        tutorialView.animate();

    }

    /**
     * Moves the view horizontally from −200 to +200 pixels of its position over 800 ms. Without
     * fillAfter the view returns to its place at the end.
     */
    private void animateSlideIn(View contentContainer) {

        TranslateAnimation slideInAnimation = new TranslateAnimation(-200, 200, 0, 0);
        slideInAnimation.setDuration(800);
        slideInAnimation.setFillAfter(false);

        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        contentContainer.startAnimation(slideInAnimation);
    }

    // Moves the page view between the left and right containers depending on the current screen.
    public void moveContainerView(ViewGroup container) {
        // On the image screen the page view moves from left to right once. On the video screen it
        // moves right while not recording and back left while recording. Every other screen moves
        // it back left. A non-null container replaces the target and fills a missing container
        // field. The move happens only when both ends are known.
        ViewGroup exitContainer = null, enterContainer = null;
        if ("cr_img".equals(getCurrentScreen())) {
            if (!containersSwapped) {
                exitContainer = leftContainer;
                enterContainer = container != null ? container : rightContainer;
                if (rightContainer == null) {
                    rightContainer = enterContainer;
                }
                containersSwapped = true;
            }

        } else if ("cr_vid".equals(getCurrentScreen())) {

            if (!CreatorActivity.cameraController.getCameraFragment().isRecording()) {
                if (!containersSwapped) {
                    exitContainer = leftContainer;
                    enterContainer = container != null ? container : rightContainer;
                    if (rightContainer == null) {
                        rightContainer = enterContainer;
                    }
                    containersSwapped = true;
                }
            } else {
                if (containersSwapped) {
                    exitContainer = rightContainer;
                    enterContainer = container != null ? container : leftContainer;
                    if (leftContainer == null) {
                        leftContainer = enterContainer;
                    }
                    containersSwapped = false;
                }
            }
        } else {
            if (containersSwapped) {
                exitContainer = rightContainer;
                enterContainer = container != null ? container : leftContainer;

                if (leftContainer == null) {
                    leftContainer = enterContainer;
                }
                containersSwapped = false;
            }
        }

        if (exitContainer != null && enterContainer != null) {
            exitContainer.removeView(pageView);
            enterContainer.addView(pageView);
        }
    }

    /**
     * Creates the edit bar lazily; the image overload below and getEditToolbar share the same
     * instance.
     */
    public void initOverlayHelperWithLayouts(RelativeLayout textEditBar, RelativeLayout colorBar, LinearLayout widgetPanel, View widgetContainer) {

        if (overlayHelper == null)
            overlayHelper = new EditBar(this);
        overlayHelper.setupVideoEditBar(textEditBar, colorBar, widgetPanel, widgetContainer);
    }

    public void initOverlayHelperWithLayouts(RelativeLayout rlBottomParent, RelativeLayout rlBottomParent2, RelativeLayout including) {
        if (overlayHelper == null) {
            overlayHelper = new EditBar(this);
        }
        overlayHelper.setupImageDeleteBar(rlBottomParent, rlBottomParent2, including);
    }

    /**
     * The only place that changes currentScreen, and it always runs onScreenChanged for the new
     * value.
     */
    public void setCurrentScreen2(String currentScreen) {
        this.currentScreen = currentScreen;
        onScreenChanged(currentScreen);
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public String getTempPath() {
        return tempFilePath;
    }

    public void setTempPath(String tempPath) {
        this.tempFilePath = tempPath;
    }

    public void removeTimelineItem(BaseElement item) {
        PageManager.removePage(item);
    }

    public CreatorTextFragment getTextEditor() {
        return textEditor;
    }

    public void removeOverlayLayout(View imageHolder, RelativeLayout textEditor, ViewGroup textHolder, View widgetTray, RelativeLayout colorBar) {

        if (overlayHelper != null)
            overlayHelper.finishDrag(imageHolder, textEditor, textHolder, widgetTray, colorBar);
    }

    public boolean isSaving() {
        return saving;
    }

    public void setSaving(boolean saving) {
        this.saving = saving;
    }

    /**
     * The text screen pauses the image controller as well, so imageEditor must exist there.
     */
    public void pauseTool() {
        if ("cr_vid".equals(getCurrentScreen())) {
            cameraFragment.pause();
        } else if ("cr_txt".equals(getCurrentScreen()) || "cr_img".equals(getCurrentScreen())) {
            imageEditor.pause();
        }
    }

    /**
     * Asks for confirmation only when there are unsaved changes. "Stay here" just closes the
     * dialog, and "discard" closes it and calls closeOrOpenFeed(true). Without changes
     * closeOrOpenFeed(false) runs at once.
     */
    public void confirmDiscard() {
        if (isHasChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyThemeDialog);
            builder.setMessage(activity.getResources().getString(R.string.this_reaction_will_be_discarded))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.cancel();
                        }
                    })
                    .setPositiveButton(activity.getResources().getString(R.string.stay_here), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    }).setNegativeButton(activity.getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                            activity.closeOrOpenFeed(true);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            activity.closeOrOpenFeed(false);
        }
    }

    /**
     * Text never undoes. While the media fragment edits a video it decides; otherwise the image
     * controller does and must exist.
     */
    public boolean canUndo() {
        if ("cr_txt".equals(getCurrentScreen())) {
            return false;

        }
        if (cameraFragment != null && cameraFragment.isVideoEditing()) {
            return cameraFragment.canUndo();
        } else {
            return imageEditor.canUndo();
        }
    }

    /**
     * Recording counts as an active edit even when the image controller is idle.
     */
    public boolean hasActiveEdits() {
        if (cameraFragment.isRecording()) {
            return true;
        }
        return imageEditor.isControllerActive();
    }


    /**
     * With active edits, the video screen sets only the media fragment, the image screen only the
     * image controller, and any other screen sets nothing. With no active edits the image
     * controller is always set.
     */
    public void setTextEditRollbackEnabled(boolean value) {
        if (hasActiveEdits()) {
            if ("cr_vid".equals(currentScreen)) {
                cameraFragment.setTextEditRollbackEnabled(value);
            }
            if (!"cr_img".equals(currentScreen)) {
                return;
            }
        }
        imageEditor.setTextEditRollbackEnabled(value);
    }

    /**
     * true clears the icon text; false shows the pause icon string.
     */
    public void setCaptureIconText(boolean record) {
        if (record) {
            getCaptureIcon().setText("");
        } else {
            getCaptureIcon().setText((R.string.icon_pause));
        }
    }

    /**
     * Clearing the flag also drops the temp path and resets mode and busy. The template holder is
     * hidden in every case once the activity is initialized.
     */
    public void setHasChanges(boolean value, boolean keepAudio) {
        this.hasChanges = value;
        this.keepAudio = keepAudio;
        if (!value) {
            setTempPath(null);
            setMode(0);
            setBusy(false);
        }
        if (getActivity().isInitialized()) {
            getActivity().setTemplateHolderVisible(false);
        }
    }

    public CreatorActivity getActivity() {
        return activity;
    }

    public VideoRecorderController getVideoEditor() {
        return videoEditor;
    }

    public CreatorMediaFragment getCameraFragment() {
        return cameraFragment;
    }

    public Button getDoneButton() {
        return activity.getRecordButton();
    }

    public boolean isPreviewReady() {
        return previewReady;
    }

    public void setPreviewReady(boolean value) {
        previewReady = value;
    }

    public boolean isCameraReady() {
        if (cameraFragment != null) {
            return cameraFragment.isCameraReady();
        }
        return false;
    }

    public ImagePostController getImageEditor() {
        return imageEditor;
    }

    public void setTrimmed(boolean value) {
        trimmed = value;
    }

    public void setEnded(boolean value) {
        ended = value;
    }

    public boolean isKeepAudio() {
        return keepAudio;
    }

    public int[] getScreenSize() {
        return screenSize;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * hasEvents is read before the screen changes. When nothing is being edited, the creator
     * returns to the image screen with its capture controls, and switchToImage runs only without a
     * template. The recorder flags are then turned on, so the video editor must exist.
     */
    public void finishRecording(boolean done) {
        boolean hasEvents = hasEvents();

        setOverlayShown(false);
        setEditorVisible(true);

        if (!cameraFragment.isVideoEditing() && !imageEditor.isControllerActive()) {
            switchScreen("cr_img");
            getActivity().showCaptureControls(false, done);
            if (!hasEvents) {
                switchToImage();
            }
        }

        getVideoEditor().getRecorderListener().hideStartTimer(true);
        getVideoEditor().getRecorderListener().onPreviewChanged(true);
        getVideoEditor().getRecorderListener().onSurfaceChanged(true);
        getVideoEditor().getRecorderListener().setGalleryVisible(true);
    }

    /**
     * Acts only while the video tool is playing: it pauses and, for the scrubber, seeks 200 past
     * getPosition(). Example: 1000 becomes 1200.
     */
    public void toggleVideoSeek(boolean scrubber) {

        if (videoTool != null && videoTool.isPlaying()) {
            videoTool.pausePlayback();
            if (scrubber) {
                videoTool.seekTo(videoTool.getPosition() + 200L);
            }
        }
    }

    // ---- accessors used through CreatorActivity.cameraController ----

    /** The creator screen; the creator's pages ask it for views, templates and state. */
    public CreatorActivity loadEvents() {
        return activity;
    }

    public CreatorActivity getHostActivity() {
        return activity;
    }

    public CreatorActivity getEventHost() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Context getAppContext() {
        return activity.getApplicationContext();
    }

    public EventsDataDTO getEventsData() {
        return eventData;
    }

    /** Applies a template (event) to the creator, or removes it for null. */
    public void setEvents(EventsDataDTO events) {
        eventData = events;
        setCurrentEvents(events);
    }

    /**
     * Same fragment as getCameraFragment; getVideoCanvas, getEditor and getCameraManager return it
     * too.
     */
    public CreatorMediaFragment getMediaFragment() {
        return cameraFragment;
    }

    public CreatorMediaFragment getVideoCanvas() {
        return cameraFragment;
    }

    public CreatorMediaFragment getEditor() {
        return cameraFragment;
    }

    public CreatorMediaFragment getCameraManager() {
        return cameraFragment;
    }

    /**
     * Same controller as getVideoEditor, as are getController and getCaptureState.
     */
    public VideoRecorderController getRecorder() {
        return videoEditor;
    }

    public VideoRecorderController getController() {
        return videoEditor;
    }

    public VideoRecorderController getCaptureState() {
        return videoEditor;
    }

    public ImagePostController getImageCanvas() {
        return imageEditor;
    }

    public ImagePostController getCreatorPanel() {
        return imageEditor;
    }

    public CreatorTextFragment getTextFragment() {
        return textEditor;
    }

    public CreatorController getModeController() {
        return this;
    }

    /** The edit bar of the selected element; it also dims the other elements. */
    public EditBar getEditToolbar() {
        // Lazily creates the same edit bar the initOverlayHelperWithLayouts methods use, so
        // callers always get a non-null instance.
        if (overlayHelper == null) {
            overlayHelper = new EditBar(this);
        }
        return overlayHelper;
    }

    /** Tells whether a panel of the creator is open. */
    public interface Panel {
        boolean isActive();
    }

    /** The template panel is active while the template overlay is shown. */
    public Panel getTemplatePanel() {
        // The lambda asks the activity on every isActive call, so it reflects the current template
        // state.
        return () -> activity.isTemplateShown();
    }

    /** Dims every element but the given one to the given alpha. */
    public final ElementDimmer elementDimmer = new ElementDimmer();

    /**
     * Inner class, so it reaches the edit bar of its enclosing controller through getEditToolbar.
     */
    public class ElementDimmer {
        public void setOthersAlpha(View keep, float alpha) {
            getEditToolbar().dimOthers(keep, alpha);
        }
    }

    public Button getRecordButton() {
        return (Button) activity.findViewById(R.id.button_capture);
    }

    public boolean getCaptureButton() {
        return activity.isCaptureButtonPressed();
    }

    /**
     * getCreatorState, getCreatorMode and getCreatorType all return the current screen string.
     */
    public String getCreatorState() {
        return currentScreen;
    }

    public String getCreatorMode() {
        return currentScreen;
    }

    public String getCreatorType() {
        return currentScreen;
    }

    /** Whether templates apply to the creator (a template is loaded). */
    public boolean getTemplateCategories() {
        return hasEvents();
    }

    public int[] getCameraSize() {
        // Reads the static camera size at call time and returns a new array on each call.
        return new int[]{CreatorMediaFragment.cameraWidth, CreatorMediaFragment.cameraHeight};
    }

    /** Laid out as the screen size is: width, height, height, width (TemplateSaver reads 1 and 3). */
    public int[] getPreviewSize() {
        return new int[]{CreatorMediaFragment.previewWidth, CreatorMediaFragment.previewHeight, CreatorMediaFragment.previewHeight, CreatorMediaFragment.previewWidth};
    }

    public int[] getScreenDimensions() {
        return screenSize;
    }

    public boolean isReplyMode() {
        return activity.isReplyMode();
    }

    public boolean isReactionMode() {
        // Same result as isReplyMode.
        return activity.isReplyMode();
    }

    public String getChannels() {
        return activity.getChannels();
    }

    public void setControlsVisible(boolean visible) {
        activity.setEditorVisible(visible);
    }

    public boolean isInPreview() {
        return previewing;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    private boolean previewing = false;
    private boolean editing = false;

    /**
     * Sets editing and previewing together, so isInPreview and isPreviewing follow isEditingDraft.
     */
    public void setEditing(boolean value) {
        editing = value;
        previewing = value;
    }

    public boolean isEditingDraft() {
        return editing;
    }

    /**
     * Changes only the flag, unlike setHasChanges, which also resets the temp path, mode and busy.
     */
    public void setEdited(boolean value) {
        hasChanges = value;
    }

    public boolean isTemplateApplied() {
        return eventData != null;
    }

    public boolean isTemplateSelected() {
        return activity.isEventAppliedMode();
    }

    /** Templates with pauses let the recording jump to the next pause. */
    public boolean hasNextPause() {
        // True whenever a template is stored in eventData.
        return eventData != null;
    }

    public void setHasRecording(boolean value) {
        // Keeps the current keepAudio value.
        setHasChanges(value, keepAudio);
    }

    public void refreshGalleryGif() {
        activity.showGallery();
    }

    public void hideProgressBar() {
        activity.setProgressVisible(false);
    }

    public void hideBanner() {
        activity.hideBanner();
    }

    /**
     * Only writes a debug log line.
     */
    public void trackEvent(String screen) {
        AppLog.debug("CreatorController", "creator event " + screen);
    }

    public boolean isPreviewPaused() {
        // Same flag as isPaused.
        return paused;
    }

    public void goBack() {
        confirmDiscard();
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void setInputLocked(boolean value) {
        // Locks this controller and tells the activity the opposite, so locking disables input.
        setLocked(value);
        activity.setInputEnabled(!value);
    }

    public void setEventLoading(boolean loading) {
        // Loading is recorded as the busy flag.
        setBusy(loading);
    }

    public void setPageLoading(boolean loading) {
        activity.setProgressVisible(loading);
    }

    public void refreshCanvas() {
        refreshViews();
    }

    /** Puts the logo widget back on the image page after the page was cleared. */
    public void restoreImageWidget() {
        // Adds the view only while it has no parent, since adding a view that already has one
        // throws.
        if (imageWidget != null && imageEditor != null && imageEditor.getContentLayout() != null
                && imageWidget.getView().getParent() == null) {
            imageEditor.getContentLayout().addView(imageWidget.getView());
        }
    }

    /** Gives a view back to the overlay layout after it was detached (the end of a drag). */
    public void forwardOverlayLayout(View imageHolder, RelativeLayout textEditor, ViewGroup textHolder, View widgetTray, RelativeLayout colorBar) {
        removeOverlayLayout(imageHolder, textEditor, textHolder, widgetTray, colorBar);
    }

    /** Adds a widget built from its JSON config to the editor. */
    public void addWidgetFromJson(JsonObject json, View contextElm, EditBarBase dialog, boolean isBottombar) {
        // The factory builds the element, and it is bound to the dialog only when both the element
        // and the dialog are non-null.
        BaseElement element = WidgetFactory.buildWidgetFromConfig(json, activity, null, true);
        if (element != null && dialog != null) {
            dialog.bindItem(element, false);
        }
    }

    /** Adds, replaces or removes the music of the post (see addAudio). */
    public void applyMusic(JsonObject json, View contextElm, EditBarBase dialog, boolean isMp3) {
        // Goes through the four-argument addAudio, so the bottom-bar feedback is shown.
        addAudio(json, contextElm, dialog, isMp3);
    }

}
