/*
 * Runs the creator's camera and media page: it keeps the camera view, the shared video player and
 * the element layers, and switches between live preview, a captured photo, a picked image and a
 * recorded or picked video. The creator's CreatorController, reached through the static
 * CreatorActivity.cameraController, sets the current screen and tools; this page shows the chosen
 * tool as a child fragment and passes clicks and activity results to it. A photo takes two steps:
 * capture marks one as pending and changes the screen, then readFrameBuffer reads the GL frame
 * back and shows it on the UI thread. A video goes through startEditing, which adds its path to
 * fileList and loads it paused into the player; after a recording the done button leads to
 * selectCover, which schedules the render job and opens the cover selector with extras from
 * getUploadExtras. Much of the session's state lives in static fields that outlive any one
 * instance of the page.
 */
package com.welderex.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.live.hootout.R;
import com.welderex.CreatorActivity;
import com.welderex.VideoThumbnailSelectorActivity;
import com.welderex.camera.main.CameraGLView;
import com.welderex.creator.CreatorCanvasFragment;
import com.welderex.creator.CreatorCanvasPage;
import com.welderex.creator.CreatorController;
import com.welderex.creator.PageConstants;
import com.welderex.creator.PageManager;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBarBase;
import com.welderex.element2.ElementView;
import com.welderex.element2.ImageWidget;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.model.EventsDataDTO;
import com.welderex.player.AndroidPlayer;
import com.welderex.upload.VideoJobFactory;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The camera and media page of the creator: camera preview, photo capture, segmented video
 * recording, gallery media, the element editor's bars and the shared video player. The tools
 * (CameraRecordFragment for video, CaptureControlsFragment for photos) are set by CreatorController.
 */
public class CreatorMediaFragment extends CreatorCanvasFragment {

    public static final String TAG = "CreatorMediaFragment";

    /** Camera output size; width and height of the portrait frame. */
    public static int cameraWidth = 0;
    public static int cameraHeight = 0;
    /**
     * Sent with each post by getUploadExtras as ACT_PREVIEW_WIDTH and ACT_PREVIEW_HEIGHT.
     */
    public static int previewWidth = 0;
    public static int previewHeight = 0;
    /** Display orientation of the camera, in degrees. */
    public static int extraOffset = 0;
    /** Longest recording, in seconds. */
    public static int maxDuration = 60;
    /** Insets of the screen kept free of elements, in pixels. */
    public static int screenInset = 0;
    public static int bottomInset = 0;
    /** File name of the current creation session. */
    public static String fileName = null;
    /** Size the elements were laid out for, "HxW". */
    public static String originalDim = "";
    /** Size of the recorded or picked video, "HxW". */
    public static String originalVideoDim = "";
    /** Size of the source media as played. */
    public static String sourceDim = "";
    /** Holder that keeps element views while they are moved between layers. */
    public static ViewGroup overlayDummy;
    /** The player of recorded and picked videos. */
    public static AndroidPlayer videoPlayer;

    /** Told when the camera size is known, with whether the front camera is open. */
    public interface CameraReadyListener {
        void onCameraReady(boolean frontCamera);
    }

    /** Called once a post has been handed over to posting. */
    public interface LoadingListener {
        void hideLoading();
    }

    /** Selects one element of the canvas, or none for null. */
    public interface SelectionManager {
        void select(BaseElement element);
    }

    /** Gives the layer the video's overlay elements are added to. */
    public interface EditListener {
        ViewGroup getOverlayContainer();
    }

    /**
     * Built with the root view in createView; its GL callbacks go to a CameraEventHandler bound to
     * this page.
     */
    public CameraGLView cameraView;
    public CameraReadyListener captureMode;
    public CreatorActivity creatorActivity;
    /**
     * Returns the video overlay layer; getVideoOverlayLayout reads rootView, so this works only
     * after createView has run.
     */
    public EditListener editListener = () -> (ViewGroup) getVideoOverlayLayout();
    public EditBarBase editBar;
    public FFmpeg ffmpegHandler;
    /**
     * Paths loaded for editing, newest last; startEditing skips a path equal to the last entry,
     * and canUndo is true while the list has any entry.
     */
    public ArrayList<String> fileList = new ArrayList<>();
    public boolean playbackActive = false;
    /**
     * Path of the video being edited; selectCover sends it to the render job as RAW_VID_PATH and
     * to the upload as rawVideoPath.
     */
    public String rawVideoPath;
    public int cameraRotation = 0;
    public View rootView;
    public String savedText;

    /**
     * The tool shown in rlToolContainer; it may be set before the view exists, in which case
     * setTool only stores it and onViewCreated attaches it later.
     */
    private CreatorCanvasPage tool;
    /**
     * Width then height, from the SCREEN_SIZE argument; while null, applyCameraLayout does
     * nothing.
     */
    private int[] screenSize;
    private boolean portrait = true;
    private boolean frontCamera = false;
    private boolean flashOn = false;
    private boolean galleryMode = false;
    private boolean textMode = false;
    private boolean editMode = false;
    /**
     * While set, startCameraView does not show the camera, capture refuses to start and
     * canCloseOverlay is false.
     */
    private boolean locked = false;
    /**
     * Set by startEditing, cleared when edit mode ends; isVideoEditing also needs rawVideoPath to
     * be non-null.
     */
    private boolean mediaReady = false;
    private boolean eventAppliedMode = false;
    /**
     * True from capture until the UI-thread part of readFrameBuffer runs, so a second capture in
     * between is refused.
     */
    private boolean capturing = false;
    /**
     * Set only by startCameraView and cleared by pausing or releasing; stopCameraPreview and
     * isCameraReady depend on it.
     */
    private boolean cameraStarted = false;
    private boolean rollbackEnabled = false;
    private boolean overlayShown = false;
    /**
     * Reset to true by startEditing; sent as CONTAINS_AUDIO with both the render job and the
     * upload bundle.
     */
    private boolean containsAudio = true;
    private String fixedTweetId;
    private Bitmap lastFrameBitmap;
    private BaseElement selected;
    /**
     * Remembers the selected element; clearing the selection also hides the editor bars, while
     * selecting an element leaves the bars as they are.
     */
    private final SelectionManager selectionManager = element -> {
        selected = element;
        if (element == null) {
            setEditorBarsVisible(false);
        }
    };

    /**
     * Android re-creates fragments through a public no-argument constructor, so one must exist.
     */
    public CreatorMediaFragment() {
    }

    // ---- CreatorCanvasFragment hooks ----

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Without arguments, screenSize stays null and portrait stays true.
        Bundle args = getArguments();
        if (args != null) {
            screenSize = args.getIntArray("SCREEN_SIZE");
            portrait = args.getBoolean("IS_CREATOR_PORTRAIT", true);
        }
        // The host must be a CreatorActivity; any other activity makes this cast throw.
        creatorActivity = (CreatorActivity) getActivity();
        // The listener given here hides the processing-video progress, if the activity was known
        // at initialize.
        setCompletionListener(() -> {
            if (creatorActivity != null) {
                creatorActivity.showProgress(false, R.string.processing_video);
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept in rootView, so later calls return the same view,
        // camera view and player.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.creator_canvas_media, container, false);
            cameraView = (CameraGLView) rootView.findViewById(R.id.cameraView);
            cameraView.setGlSurfaceMethodHandler(new CameraEventHandler(this));
            overlayDummy = (ViewGroup) rootView.findViewById(R.id.rlOverlayDummy);
            // videoPlayer is static, so the player bound to this layout is the one every other
            // user of the field sees.
            videoPlayer = AndroidPlayer.getInstance((ViewGroup) rootView.findViewById(R.id.rlVideoPlayer));
            rootView.findViewById(R.id.button_back_media).setOnClickListener(new ViewClickForwarder(this));
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CreatorController controller = CreatorActivity.cameraController;
        controller.refreshViews();
        // The editors and tools that need this page's views are built now that they exist.
        String screen = controller.getCurrentScreen();
        // Only cr_img and cr_vid are applied to the controller again; on any other screen a tool
        // stored while the view was missing is attached instead.
        if ("cr_img".equals(screen) || "cr_vid".equals(screen)) {
            controller.setCurrentScreen(screen);
        } else if (tool != null) {
            setTool(tool);
        }
        // Both pages lay their elements on this page's one element layer, through its one edit bar.
        editBar = controller.getImageCanvas().editBar;
        controller.getActivity().layOutTemplate();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results and clicks go only to the current tool; with no tool they are dropped.
        if (tool != null) {
            tool.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void handleClick(View v) {
        if (tool != null) {
            tool.handleClick(v);
        }
    }

    @Override
    protected void attachPage(CreatorCanvasPage page) {
        // A null page leaves the current tool in place; removeTool is the way to clear it.
        if (page != null) {
            setTool(page);
        }
    }

    @Override
    protected void attachPresenter(PageConstants presenter) {
    }

    @Override
    protected void prepareLayout() {
        applyCameraLayout();
    }

    @Override
    public void bindViews() {
        CreatorActivity.cameraController.refreshViews();
    }

    @Override
    public void releaseResources() {
        // Clearing the static player makes each videoPlayer check in this class skip the player;
        // createView builds a new one only together with a new root view.
        releaseCamera();
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    @Override
    public void pauseWork() {
        pausePreview(true);
    }

    @Override
    public void resumeWork() {
        // Gallery and text modes pause the preview when entered, and resuming leaves it off while
        // either is on.
        if (!galleryMode && !textMode) {
            startCameraView();
        }
    }

    // ---- page, tools and modes ----

    /** Called by CreatorController after the page is created or found again. */
    public void prepare() {
        // The session name is the current time in milliseconds, set only once, so a page found
        // again continues the same session.
        fileName = fileName == null ? String.valueOf(System.currentTimeMillis()) : fileName;
    }

    /** Shows the given tool in the tool area of the page. */
    public void setTool(CreatorCanvasPage page) {
        // The tool is stored before the checks so a page that is not ready yet can attach it later
        // from onViewCreated.
        tool = page;
        if (rootView == null || !isAdded()) {
            return;
        }
        // replace swaps out whatever tool was shown; commitAllowingStateLoss lets this run after
        // the state is saved, at the cost of the change being lost if the activity is restored.
        if (page != null && !page.isAdded()) {
            getChildFragmentManager().beginTransaction().replace(R.id.rlToolContainer, page).commitAllowingStateLoss();
        }
    }

    public void removeTool(CreatorCanvasPage page) {
        // Only the current tool is forgotten; removing any other page leaves tool unchanged.
        if (page != null && page.isAdded() && isAdded()) {
            getChildFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
        }
        if (tool == page) {
            tool = null;
        }
    }

    public void setTextMode(boolean value) {
        textMode = value;
        if (rootView != null) {
            rootView.findViewById(R.id.rlMainText).setVisibility(value ? View.VISIBLE : View.GONE);
        }
        // Entering text mode pauses the preview; leaving it does not restart the camera, which is
        // left to resumeWork or startCameraView.
        if (value) {
            pausePreview(true);
        }
    }

    public void setGalleryMode(boolean value) {
        galleryMode = value;
        if (value) {
            pausePreview(true);
        }
    }

    public boolean isGalleryMode() {
        return galleryMode;
    }

    public void setEditMode(boolean value) {
        editMode = value;
        // Leaving edit mode makes isVideoEditing false, though rawVideoPath and fileList keep
        // their values.
        if (!value) {
            mediaReady = false;
        }
        setEditorBarsVisible(value);
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public void setMediaReady(boolean value) {
        mediaReady = value;
    }

    public void setMediaPath(String path) {
        rawVideoPath = path;
    }

    public boolean isEventAppliedMode() {
        return eventAppliedMode;
    }

    public void setEventAppliedMode(boolean value) {
        eventAppliedMode = value;
    }

    public void setFixedTweetId(String id) {
        fixedTweetId = id;
    }

    public boolean isVideoMode() {
        // Video mode is read from the controller's current screen, not from any flag of this page.
        return "cr_vid".equals(CreatorActivity.cameraController.getCurrentScreen());
    }

    /** A recorded or picked video is loaded for editing. */
    public boolean isVideoEditing() {
        return mediaReady && rawVideoPath != null;
    }

    public boolean isRecording() {
        // Only the video tool can be recording; any other tool, or none, gives false.
        return tool instanceof CameraRecordFragment && ((CameraRecordFragment) tool).isRecording();
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void handleAction(int action, boolean value) {
        // Only action 0 on the video tool is handled, showing or hiding the audio record button;
        // other actions and tools are ignored.
        if (tool instanceof CameraRecordFragment && action == 0) {
            setAudioRecordVisible(value);
        }
    }

    public void handleTouch(MotionEvent event, boolean consumed) {
        // A touch release that no element consumed clears the selection, which also hides the
        // editor bars.
        if (!consumed && event.getAction() == MotionEvent.ACTION_UP) {
            selectionManager.select(null);
        }
    }

    public void onBackButton(View view) {
        // From text or gallery mode, back returns to the video screen instead of leaving the
        // activity.
        if (textMode || galleryMode) {
            CreatorActivity.cameraController.switchScreen("cr_vid");
        } else {
            getActivity().onBackPressed();
        }
    }

    public void pause() {
        if (videoPlayer != null && videoPlayer.isPaused()) {
            videoPlayer.togglePlayPause();
        }
    }

    public boolean canUndo() {
        return !fileList.isEmpty();
    }

    public void setTextEditRollbackEnabled(boolean value) {
        rollbackEnabled = value;
    }

    // ---- camera ----

    public void startCameraView() {
        // A locked page never shows or resumes the camera, and cameraStarted stays as it was.
        if (cameraView != null && !locked) {
            cameraView.setVisibility(View.VISIBLE);
            cameraView.onResume();
            cameraStarted = true;
        }
    }

    public void stopCameraPreview() {
        // Only a camera this page started is paused here, and unlike pausePreview this leaves
        // cameraStarted set.
        if (cameraView != null && cameraStarted) {
            cameraView.onPauseCamera(true);
        }
    }

    public void pausePreview(boolean pause) {
        if (cameraView == null) {
            return;
        }
        // Resuming goes through startCameraView, so a locked page stays without a camera.
        if (pause) {
            cameraView.onPause();
            cameraStarted = false;
        } else {
            startCameraView();
        }
    }

    public void hideCameraView() {
        if (cameraView != null) {
            cameraView.setVisibility(View.GONE);
        }
    }

    public void releaseCamera() {
        if (cameraView != null) {
            cameraView.onPause();
        }
        // Cleared even when there is no camera view.
        cameraStarted = false;
    }

    public boolean isCameraReady() {
        // A camera width above 1 means the size is known; the static default of 0 counts as not
        // known yet.
        return cameraStarted && cameraWidth > 1;
    }

    public void onCameraStateChanged(boolean open) {
        if (open) {
            startCameraView();
        } else {
            stopCameraPreview();
        }
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void switchCamera(boolean front) {
        frontCamera = front;
        if (cameraView != null) {
            // The camera id is passed as a string, "1" for the front camera and "0" for the back
            // one.
            cameraView.setCameraId(front ? "1" : "0");
            cameraView.restartCameraIfNeeded();
        }
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setFlashOn(boolean on) {
        flashOn = on;
        // The flag changes even without a camera view, so toggleFlash flips the last requested
        // state.
        if (cameraView != null) {
            cameraView.setFlashMode(on);
        }
    }

    public void toggleFlash() {
        setFlashOn(!flashOn);
    }

    public void setFlashIcon(Resources resources, boolean on) {
        // The flash button lives in the activity's layout, not in rootView; no activity, or a view
        // that is not a Button, leaves it unchanged.
        View flash = getActivity() == null ? null : getActivity().findViewById(R.id.button_flash);
        if (flash instanceof Button) {
            ((Button) flash).setText(resources.getString(on ? R.string.icon_flash : R.string.icon_flash_off));
        }
    }

    public void setCameraZoom(int step) {
        if (cameraView != null) {
            cameraView.setZoomStep(step);
        }
    }

    public void setCameraRotation(int degrees) {
        if (cameraView != null) {
            cameraView.rotation = degrees;
        }
    }

    public void setCameraDimensions(int width, int height) {
        if (cameraView != null) {
            cameraView.setRecordSize(width, height);
        }
    }

    public void setCameraDisplaySize(boolean fullScreen, int width, int height) {
        if (cameraView != null) {
            cameraView.setFullScreen(fullScreen);
            cameraView.setViewSize(width, height);
        }
    }

    /** Lays the camera and the element layers out over the screen size of the creator. */
    public void applyCameraLayout() {
        // Without a view or the SCREEN_SIZE argument the preview keeps its inflated size.
        if (rootView == null || screenSize == null) {
            return;
        }
        View preview = getCameraPreviewView();
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.width = screenSize[0];
        // Portrait takes the full screen height; landscape takes a 16:9 strip, e.g. width 1080
        // gives 1080 * 9 / 16 = 607 with integer division.
        params.height = portrait ? screenSize[1] : screenSize[0] * 9 / 16;
        preview.setLayoutParams(params);
    }

    /**
     * This and the two lookups below read rootView, so none may be called before createView.
     */
    public View getCameraPreviewView() {
        return rootView.findViewById(R.id.rlCameraPreview);
    }

    public RelativeLayout getElementLayout() {
        return (RelativeLayout) rootView.findViewById(R.id.rlOverLay);
    }

    public View getVideoOverlayLayout() {
        return rootView.findViewById(R.id.rlOverLayCameraAddWidget);
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    // ---- photo ----

    /** Takes a photo: the next frame drawn is read back by {@link #readFrameBuffer}. */
    public void capture(View button, Object unused) {
        // A capture already pending, or a locked page, makes the request do nothing.
        if (capturing || locked) {
            return;
        }
        // Cleared on the UI thread at the end of readFrameBuffer, once the frame is shown.
        capturing = true;
        CreatorActivity.cameraController.setCurrentScreen2("cr_img_captured");
    }

    /** Reads the current GL frame into {@link #getLastFrameBitmap()} and shows it. */
    public void readFrameBuffer(GL10 gl) {
        // The read covers the camera view's size, not the camera output size.
        int width = cameraView.getWidth();
        int height = cameraView.getHeight();
        // Four bytes per RGBA pixel; e.g. a 1080 by 1920 view needs 1080 * 1920 * 4 = 8,294,400
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        // glReadPixels reads from the GL context current on this thread, and its rows start at the
        // bottom of the frame.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap flipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        flipped.copyPixelsFromBuffer(buffer);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // A vertical flip turns the bottom-first GL rows into the top-first order of a bitmap.
        matrix.preScale(1f, -1f);
        final Bitmap frame = Bitmap.createBitmap(flipped, 0, 0, width, height, matrix, false);
        // The unflipped copy is freed at once; only frame is kept.
        flipped.recycle();
        // View changes and the capturing reset are posted to the UI thread, as this method works
        // with the GL context.
        getActivity().runOnUiThread(() -> {
            setLastFrameBitmap(frame);
            ImageView shot = (ImageView) getCameraPreviewView().findViewById(R.id.screenShotImg);
            shot.setImageBitmap(frame);
            shot.setVisibility(View.VISIBLE);
            capturing = false;
        });
    }

    public Bitmap getLastFrameBitmap() {
        return lastFrameBitmap;
    }

    public void setLastFrameBitmap(Bitmap bitmap) {
        // Clearing the bitmap also hides the shown shot; setting one does not show it, which the
        // callers do themselves.
        lastFrameBitmap = bitmap;
        if (bitmap == null && rootView != null) {
            getCameraPreviewView().findViewById(R.id.screenShotImg).setVisibility(View.GONE);
        }
    }

    /** Loads an image as the photo to edit, from the app's assets or from a file. */
    public void loadImage(String path, boolean fromAssets, boolean fitScreen) {
        Bitmap bitmap = null;
        // Any failure to open or decode leaves bitmap null, so only the toast below appears and
        // the page is unchanged.
        try {
            if (fromAssets) {
                InputStream in = getActivity().getAssets().open(path);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            Toast.makeText(getActivity(), R.string.some_failure_occured_try_again_later, Toast.LENGTH_SHORT).show();
            return;
        }
        // A loaded image always switches to gallery mode, which pauses the preview.
        setGalleryMode(true);
        setLastFrameBitmap(bitmap);
        ImageView shot = (ImageView) getCameraPreviewView().findViewById(R.id.screenShotImg);
        // fitScreen crops the image to fill the view; otherwise the whole image fits inside it.
        shot.setScaleType(fitScreen ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        shot.setImageBitmap(bitmap);
        shot.setVisibility(View.VISIBLE);
    }

    // ---- video ----

    /**
     * Checks a gallery or template video and loads it as the recording to edit.
     */
    public void validateAndLoadVideo(String path, boolean fromGallery, boolean keepAudio) {
        // A null path or a missing file only shows a toast.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(getActivity(), R.string.some_failure_occured_try_again_later, Toast.LENGTH_SHORT).show();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Stored height first, e.g. a video 1080 wide and 1920 high gives "1920x1080".
            originalVideoDim = h + "x" + w;
            sourceDim = originalVideoDim;
            // A missing width or height makes parseInt throw, which ends in the catch below: a
            // toast, no editing and no change of gallery mode.
            startEditing(path, Integer.parseInt(h), Integer.parseInt(w));
            // Set after startEditing, which resets containsAudio to true, so the caller's choice
            // is what remains.
            containsAudio = keepAudio;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.some_failure_occured_try_again_later, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // A failure of release is ignored so the load's outcome stands.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // Reached only after a successful load, since both failure paths return early.
        setGalleryMode(fromGallery);
    }

    /** Plays the recorded or picked video for editing. */
    public void startEditing(String path, int height, int width) {
        // Each newly loaded video starts with audio assumed present; validateAndLoadVideo
        // overrides this afterwards.
        containsAudio = true;
        rawVideoPath = path;
        // Loading a, a, b leaves [a, b]; loading a again after b gives [a, b, a].
        if (fileList.isEmpty() || !path.equals(fileList.get(fileList.size() - 1))) {
            fileList.add(path);
        }
        // For callFfmpeg this is the camera size; for validateAndLoadVideo it repeats the value
        // already set there.
        originalVideoDim = height + "x" + width;
        mediaReady = true;
        // The camera view is hidden here but not paused.
        hideCameraView();
        if (videoPlayer != null) {
            videoPlayer.setDataSource(path);
            // The video is loaded paused; it plays only after a toggle.
            videoPlayer.pause();
        }
        // After a recording (the cover selector reads its segments) the done button goes on to the
        // cover choice; the tools rebind it to record or capture.
        if (new File(path).getName().startsWith("rc_seg_")) {
            Button done = CreatorActivity.cameraController.getDoneButton();
            // Removing the touch listener leaves the click as the button's only action, so it goes
            // to selectCover.
            done.setOnTouchListener(null);
            done.setOnClickListener(v -> selectCover());
        }
    }

    /**
     * Renders the recording into TEMP/<fileName>.mp4 (VideoProcessJob) while its cover is chosen
     * from the recorder's first segment (VideoThumbnailSelectorActivity), which hands the upload
     * bundle on to CreatorActivity.onVideoSelected.
     */
    private void selectCover() {
        // One upload id ties the render job to the upload bundle; both carry it as UNIQUEID.
        String uniqueId = AppUtils.generateUploadFileName();
        String videoPath = WelderexHelper.getOutputFile(getActivity(), "TEMP", fileName + ".mp4").getAbsolutePath();
        PersistableBundleCompat job = new PersistableBundleCompat();
        job.putString("UNIQUEID", uniqueId);
        job.putString("RAW_VID_PATH", rawVideoPath);
        job.putString("FINAL_VID_PATH", videoPath);
        job.putString("FINAL_FOLDER_PATH", fileName);
        job.putString("OG_VID_DIM", originalVideoDim);
        job.putString("OG_DIM", originalDim);
        job.putBoolean("CONTAINS_AUDIO", containsAudio);
        job.putBoolean("IS_GALLERY", galleryMode);
        // The job is scheduled before the selector opens, so rendering can run while the cover is
        // chosen.
        VideoJobFactory.scheduleVideoProcessJob(job);
        // getUploadExtras(null) starts a new bundle with the creator's target and session values;
        // the video keys below are added over it.
        Bundle video = getUploadExtras(null);
        video.putString("cType", "video");
        video.putString("UNIQUEID", uniqueId);
        video.putBoolean("CONTAINS_AUDIO", containsAudio);
        video.putString("rawVideoPath", rawVideoPath);
        video.putString("videoFinalPath", videoPath);
        // The screenshot path is the render path with ".mp4" replaced, e.g. TEMP/123.mp4 becomes
        // TEMP/123.webp.
        video.putString("videoScreenShotPath", videoPath.replace(".mp4", ".webp"));
        // Duration comes from the player, or 0 when there is none.
        video.putFloat("VID_DURATION", videoPlayer != null ? videoPlayer.getDuration() : 0f);
        Bundle args = new Bundle();
        args.putString("videoPath", videoPath);
        // The selector gets the paths both at the top of args and inside videoBundle.
        args.putString("videoScreenShotPath", video.getString("videoScreenShotPath"));
        args.putBundle("videoBundle", video);
        startActivity(new Intent(getActivity(), VideoThumbnailSelectorActivity.class).putExtra("args", args));
    }

    /** Runs ffmpeg on the given source once its audio is mixed (see AudioMixCallback). */
    public void callFfmpeg(String sourcePath) {
        // Loads sourcePath for editing with cameraHeight and cameraWidth as its size.
        startEditing(sourcePath, cameraHeight, cameraWidth);
    }

    public void setAudioRecordVisible(boolean visible) {
        if (rootView != null) {
            rootView.findViewById(R.id.button_record_audio).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---- editor bars ----

    public void closeEditor() {
        selectionManager.select(null);
        setEditorBarsVisible(false);
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public boolean canCloseOverlay() {
        // A locked page keeps its overlay open.
        return overlayShown && !locked;
    }

    public void closeOverlay() {
        overlayShown = false;
        // With no layout, showEditorLayout only clears the flag and hides the editor bars.
        showEditorLayout(false, null);
    }

    public void setEditorBarsVisible(boolean visible) {
        if (rootView != null) {
            rootView.findViewById(R.id.rlEditorBars).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showEditorLayout(boolean show, RelativeLayout layout) {
        // The flag follows show even for a null layout; bringToFront keeps a shown layout above
        // its siblings.
        overlayShown = show;
        if (layout != null) {
            layout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                layout.bringToFront();
            }
        }
        setEditorBarsVisible(show);
    }

    public void setDeleteButtonVisible(boolean visible) {
        if (rootView != null) {
            rootView.findViewById(R.id.button_delete_element).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTextToolsVisible(boolean visible, boolean withOpacity) {
        if (rootView != null) {
            rootView.findViewById(R.id.rlTextTools).setVisibility(visible ? View.VISIBLE : View.GONE);
            // The opacity slider shows only when visible and withOpacity are both true.
            rootView.findViewById(R.id.seekOpacity).setVisibility(visible && withOpacity ? View.VISIBLE : View.GONE);
        }
    }

    public void setupOpacityControl(ImageWidget widget) {
        // Needs rootView; the slider's changes go to the widget, which must also be an ElementView
        // or the cast throws, and replace any earlier listener.
        SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekOpacity);
        seekBar.setOnSeekBarChangeListener(new SliderProgressListener(this, (ElementView) widget));
    }

    public void setupDoneButton(final ImageWidget widget) {
        // Done hides the text tools and clears the selection, which in turn hides the editor bars.
        rootView.findViewById(R.id.button_done_element).setOnClickListener(v -> {
            setTextToolsVisible(false, false);
            closeEditor();
        });
    }

    // ---- posting ----

    /**
     * Extras of a post from this page: the creator's reply target, its template (with the hashtags
     * the creator was started with in its place) and the session file.
     */
    public Bundle getUploadExtras(Bundle base) {
        // Keys are written into base itself when given, so a caller that wants its bundle
        // unchanged passes a copy, as publishUserPost does.
        Bundle extras = base != null ? base : new Bundle();
        // The post target is copied first, so the keys set below replace any of the same name from
        // it.
        extras.putAll(CreatorActivity.cameraController.getActivity().getPostTarget());
        EventsDataDTO event = CreatorActivity.cameraController.getActivity().getEventData();
        if (event != null) {
            // Event ids are sent as strings.
            extras.putString("eventId", String.valueOf(event.getEventId()));
            extras.putString("eventDetailsId", String.valueOf(event.getEventDataId()));
            String hashtags = getReplacementHashtags();
            // An empty or missing replacement keeps the event's own tags.
            extras.putString("eventHashTags", TextUtils.isEmpty(hashtags) ? event.getEventTags() : hashtags);
        }
        extras.putString("FILENAME", fileName);
        extras.putBoolean("IS_CREATOR_PORTRAIT", portrait);
        extras.putBoolean("cameraFront", frontCamera);
        extras.putBoolean("isGalleryMode", galleryMode);
        extras.putString("OG_VID_DIM", originalVideoDim);
        extras.putString("OG_DIM", originalDim);
        extras.putInt("ACT_PREVIEW_WIDTH", previewWidth);
        extras.putInt("ACT_PREVIEW_HEIGHT", previewHeight);
        // fixedtweet is added only when an id was set.
        if (fixedTweetId != null) {
            extras.putString("fixedtweet", fixedTweetId);
        }
        return extras;
    }

    public void submitUpload(Bundle extras) {
        startWithArguments(extras);
    }

    /**
     * Posts the item with the given content type ("i" image, "v" video) and the creator's target.
     */
    public void publishUserPost(ThumbnailItem item, String contentType, boolean hasChanges, String tempPath, boolean busy, Bundle target) {
        // The target is copied so the caller's bundle is not changed.
        Bundle extras = getUploadExtras(target != null ? new Bundle(target) : null);
        extras.putSerializable("user", item);
        extras.putString("cType", contentType);
        // The item's thumbnail value serves as the upload id.
        extras.putString("UNIQUEID", item.getThumbnail());
        // hasChanges is what goes out as CONTAINS_AUDIO.
        extras.putBoolean("CONTAINS_AUDIO", hasChanges);
        if (tempPath != null) {
            extras.putString("rawVideoPath", tempPath);
        }
        submitUpload(extras);
    }

    /** Hashtags an auto post share replaces the template's hashtags with. */
    public String getReplacementHashtags() {
        // A missing key gives null, which getUploadExtras treats as empty and falls back to the
        // event's tags.
        return CreatorActivity.cameraController.getActivity().getPostTarget().getString("AUTO_POST_SHARE_REPLACEMENT_HASHTAGS");
    }

    // ---- media from the gallery and the editor's requests ----

    /** Adds a picked image as the photo to edit. */
    public void addImage(String path, boolean fromGallery, boolean fromAssets) {
        // Images added here always fill the view; gallery mode is then set to fromGallery, even
        // when loadImage failed and returned early.
        loadImage(path, fromAssets, true);
        setGalleryMode(fromGallery);
    }

    /** Adds a picked video as the recording to edit. */
    public void addVideo(String path, boolean fromGallery, boolean keepAudio) {
        validateAndLoadVideo(path, fromGallery, keepAudio);
    }

    public void setPlaybackEnabled(boolean enabled) {
        if (videoPlayer != null && videoPlayer.isPaused() != enabled) {
            videoPlayer.togglePlayPause();
        }
    }

    /** Selects an element of the canvas, or none for null. */
    public void setSelectedView(BaseElement element) {
        selectionManager.select(element);
    }

    /** A capture asked for by a tool; the next frame is taken as the photo. */
    public void setCaptureRequested(boolean requested) {
        // Only true starts a capture; false neither starts nor cancels one, and capture still
        // refuses while locked or already capturing.
        if (requested) {
            capture(null, null);
        }
    }
}
