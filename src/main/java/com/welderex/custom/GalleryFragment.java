/*
 * Lists device media in a grid and turns a tapped entry into editor content through the static
 * CreatorActivity.cameraController. The view is built in code once: a folder spinner, a
 * pull-to-refresh grid, a storage-permission prompt and two slide-up panels hosting URL and PDF
 * attachment child fragments. GalleryAdapter.refresh checks permission, picks a query by mode and
 * starts a background task that fills the adapter's items list. The task's onPostExecute then
 * calls resetPaging, which copies 250-entry pages into mediaPaths, the list the grid shows.
 * Attachment callbacks set event data and, after a delay, add a blank image or video template.
 */
package com.welderex.custom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.creator.WidgetFactory;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBarBase;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.HelperUtils;
import com.welderex.video.merge.VideoMerger;
import com.welderex.webviews.PdfAttachmentFragment;
import com.welderex.webviews.UrlAttachmentFragment;
import com.welderex.element2.ImageWidget;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.live.hootout.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

@SuppressLint("ValidFragment")
public class GalleryFragment extends Fragment implements UrlAttachmentFragment.UrlAttachmentListener, PdfAttachmentFragment.PdfAttachmentListener {
    /**
     * Static, so all instances share it: onCreateView sets 3, 5 or 1 from mode and orientation,
     * and whichever instance later runs resetPaging reads the current value to size its cells.
     */
    private static int COLUMN_COUNT = 3;
    public GridView gridView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Joins the "i" or "v" type prefix to a path in modes 2 and 3; only the two-argument
     * constructor sets it, and onItemTapped and getView use it as a split pattern.
     */
    private String separator = "";
    private GalleryAdapter adapter;
    private int mode = 0;
    /**
     * Highlighted row of the single-column audio list, or -1 for none; getView colors that row and
     * onItemTapped toggles it.
     */
    private int selectedPosition = -1;
    /**
     * Set in onCreate and handed to the loader tasks, which hold it only through a weak reference.
     */
    private GalleryFragment galleryInstance;
    /**
     * Entries the grid currently shows: a growing prefix of GalleryAdapter.items, extended page by
     * page in loadPage and emptied by refresh and reload.
     */
    private ArrayList<String> mediaPaths;
    /**
     * Optional edit bar; when set, mode 0 and audio taps dismiss it first, and picked images are
     * added to its container and bound to it.
     */
    private EditBarBase listener;

    /**
     * Fixed view ids, used by RelativeLayout rules such as BELOW and LEFT_OF and as the container
     * ids in the child fragment transactions.
     */
    private int spinnerContainerId = 0x30E1,
            attachButtonId = 0x3113,
            docsButtonId = 0x3114,
            bucketSpinnerId = 0x5824,
            attachmentPanelId = 0x5408,
            pdfPanelId = 0x5439;
    private RelativeLayout rootLayout, spinnerContainer, attachmentPanel, pdfPanel;
    private TextView attachButton, docsButton;
    /**
     * Holds "All media", "All video" or a folder path chosen in the spinner; the folder queries
     * match it with LIKE %value%.
     */
    private String selectedBucket = null;
    private Spinner bucketSpinner;

    private UrlAttachmentFragment attachmentFragment = null;
    private PdfAttachmentFragment pdfFragment = null;
    private BucketSpinnerAdapter spinnerAdapter;
    /**
     * Bucket display name mapped to the folder of the first file seen with that name.
     */
    private HashMap<String, String> bucketPaths;
    private ArrayList<String> bucketNames;
    /**
     * Spinner entries; loadBucketsFromMedia fills and sorts them, then onCreateView inserts "All
     * media" (and "All video" in mode 2) at the front.
     */
    private ArrayList<MediaBucket> buckets;

    /**
     * requestStoragePermission shows the system dialog only while this is true; otherwise it opens
     * the app settings screen.
     */
    private boolean permissionRequested = false;
    private DisplayMetrics displayMetrics;
    private int screenWidth = 0;
    public TextView permissionText;
    /**
     * Debounce for modes 2 and 3: set on a tap and cleared by a handler 1000 ms later, so taps in
     * between are ignored.
     */
    boolean clickLocked = false;
    /**
     * Ungranted permissions appended by checkStoragePermission; entries accumulate across calls
     * until clearPermissionLists empties them.
     */
    private List<String> permissionList = new ArrayList<>();
    private List<String> permissionLabels = new ArrayList<>();
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 3453;
    /**
     * Spinner position whose drop-down row is drawn in lighter gray.
     */
    private int selectedBucketIndex = 0;

    /**
     * Leaves mode at 0 and permissionRequested false, and generates no separator.
     */
    public GalleryFragment() {
    }

    // Mode guide: 0 -> images, 1 -> music, 2 -> photos and videos, 3 -> videos
    public GalleryFragment(int mode, boolean perm) {
        this.mode = mode;
        this.permissionRequested = perm;

        // The separator is made once per instance, so the paths this instance's tasks tag split
        // with the same pattern in this instance's adapter.
        separator = generateSeparator();
    }


    /**
     * Reads only the image header (inJustDecodeBounds), so no pixels are allocated, and stores
     * each dimension plus 20 as a string: a 1080x1920 file gives width "1100" and height "1940".
     * When decoding fails Android sets both to -1, giving "19". The finished JSON then becomes the
     * widget's content.
     */
    private void attachImageSize(Uri imgFile, BaseElement cardView, JsonObject info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(new File(imgFile.getPath()).getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        try {
            info.addProperty("width", imageWidth + 20 + "");
            info.addProperty("height", imageHeight + 20 + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        cardView.setContent(info.toString());
    }


    /**
     * Acts on a tapped entry by mode. Modes 2 and 3 get prefixed strings such as
     * "i~12003~/sdcard/a.jpg" and are debounced; mode 0 builds a GIF or image widget from a plain
     * path; any other mode only reacts to .aac files, which become music widgets.
     */
    private void onItemTapped(final View item, String file, final int index) {
        if (clickLocked) {
            return;
        }
        // photo or video picked for the page
        if ((mode == 2)) {
            if (!clickLocked) {
                clickLocked = true;
                CreatorActivity.cameraController.setInputLocked(true);
                // arr[0] is the type prefix and arr[1] the path; the separator holds only tildes
                // and digits, so split matches it literally.
                String[] arr = file.split(separator);
                // Images also enable playback and turn off the host's input; videos are only added
                // to the editor.
                if (arr[0].equals("i")) {
                    CreatorActivity.cameraController.getEditor().addImage(arr[1], true, false);
                    CreatorActivity.cameraController.getEditor().setPlaybackEnabled(true);
                    CreatorActivity.cameraController.getEventHost().setInputEnabled(false);
                } else {
                    CreatorActivity.cameraController.getEditor().addVideo(arr[1], true, false);
                }

                // Handler() binds to the current thread's looper, here the main thread that
                // delivered the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                          clickLocked = false;
                    }
                }, 1000);


            }



            return;
        }
        // video picked
        if ((mode == 3) ) {
            if (!clickLocked) {
                clickLocked = true;
                // Mode 3 checks the path with isVideoAllowed: an allowed video turns off the
                // host's input, any other shows a toast.
                CreatorActivity.cameraController.setInputLocked(false);
                String[] arr = file.split(separator);

                if (CreatorActivity.cameraController.getEventHost().isVideoAllowed(arr[1])){
                    CreatorActivity.cameraController.getEventHost().setInputEnabled(false);
                } else {
                    AppUtils.showShortToast("Can not use this video", getContext());
                }

                new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickLocked = false;
                            }
                        }, 1000);
            }



            return;
        }
        String f = file;
        // Mode 0 entries carry no prefix, so the whole string is the file path.
        if ((mode == 0)) {

            if (this.listener!=null)
                this.listener.dismiss();

            // Uri.parse keeps a plain path as the Uri's path, which attachImageSize reads back.
            Uri mImageUri = Uri.parse(file);
            File fIn= new File(f);
            if (!fIn.exists()) {
                Toast.makeText(getContext(), "File is deleted.", Toast.LENGTH_SHORT).show();
                return;
            }

            JsonObject info = new JsonObject();
            BaseElement createdView = null;
            GifDrawable gif = null;

            // Decoding as a GIF doubles as a check: a file that fails to decode takes the plain
            // image branch even when its name ends in .gif.
            try {
                gif = new GifDrawable(f);
            } catch (IOException gif_exception) {
                gif_exception.printStackTrace();
            }

            if (f.endsWith(".gif") && gif !=null) {
                try {
                    info.addProperty("background", f);
                    info.addProperty("TEXT_PADDING", "20x20x20x20");
                    info.addProperty("title", "Add Smiley");
                    info.addProperty("WIDGET_TYPE", 9);
                    info.addProperty("dim", "-2x-2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ViewCallbacks callbacks = null;
                if(listener != null)
                    callbacks=this.listener.getHost();

                // Widget type 3 from the factory gets the edit bar's host callbacks when an edit
                // bar is set, null otherwise.
                createdView= WidgetFactory.createWidget(3, getActivity(), callbacks, false);
            } else {
                try {
                    info.addProperty("background", f);
                    info.addProperty("title", "Emoticons");
                    // Gson's addProperty replaces an existing key, so the stored title is "Add
                    // Smiley".
                    info.addProperty("title", "Add Smiley");
                    info.addProperty("ADD_PADDING", true);
                    info.addProperty("WIDGET_TYPE", 9);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.listener!=null)
                {
                    createdView= new ImageWidget(getActivity(), this.listener.getHost(), false);
                }
                else
                {

                    createdView= new ImageWidget(getActivity(), null, false);
                }
            }

            // Width and height go into info before setContent runs, so the widget receives the
            // complete JSON in one call.
            attachImageSize(mImageUri, createdView, info);
            // The view is placed in a container and bound only when an edit bar is set, but the
            // item is registered with PageManager either way.
            if (this.listener!=null && createdView!=null) {
                listener.getContainer().addView(createdView.getView());
                this.listener.bindItem(createdView,false);
            }
            if (createdView!=null)
                PageManager.addItem(createdView.getItem());
            return;
        } else {
            // Outside modes 0, 2 and 3 only .aac paths are acted on; other taps do nothing.
            if (file.endsWith(".aac")) {
                if (this.listener!=null)
                    this.listener.dismiss();
                try {
                    // Whitens every visible row, then toggles: tapping the highlighted row clears
                    // selectedPosition, any other row becomes the selection. The music widget
                    // below is added in both cases.
                    resetTextColors();
                    if (selectedPosition == index) {
                        selectedPosition = -1;
                        ((TextView)item).setTextColor(getContext().getResources().getColor(R.color.white));
                    } else {
                        selectedPosition = index;
                        ((TextView) item).setTextColor(getContext().getResources().getColor(R.color.blue_sky));
                    }
                    JsonObject basic1 = new JsonObject();
                    basic1.addProperty("title", "Type Your Text");
                    basic1.addProperty("dim", "0x0");
                    JsonObject basic = new JsonObject();
                    basic.add("PROPERTY", basic1);
                    basic.addProperty("BACK_IMG", "dummy");
                    basic.addProperty("LAYOUT_TYPE", 2);
                    basic.addProperty("WIDGET_TYPE", 1);
                    basic.addProperty("background", file);
                    basic.addProperty("MUSIC_FILE_PATH", file);
                    basic.addProperty("EXTRA_MSG", 100);
                    // Joins "music_100" with the path, e.g. "music_100/sdcard/a.aac".
                    basic.addProperty("FILE_ID", "music_" + 100 + file);

                    // copy the top-level values into PROPERTY
                    JsonObject propertyInfo = new JsonObject();
                    for (Map.Entry<String, JsonElement> entry : basic.entrySet()) {
                        if (entry.getKey().equals("PROPERTY"))
                            continue;
                        propertyInfo.add(entry.getKey(), entry.getValue());
                    }
                    // Replaces the first PROPERTY object, so its title and dim are dropped and
                    // PROPERTY holds only the copied keys: BACK_IMG, LAYOUT_TYPE, WIDGET_TYPE,
                    // background, MUSIC_FILE_PATH, EXTRA_MSG and FILE_ID.
                    basic.add("PROPERTY", propertyInfo);
                    CreatorActivity.cameraController.addWidgetFromJson(basic, null, this.listener,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;

        }
    }

    /**
     * Acts only on template type 2: the bundled blank portrait video is copied to storage and,
     * when the widget JSON gives info.video_length, extended to cover that length; without it, or
     * on any parse error, the single blank clip is added. deferOverlays is passed to
     * updateOverlays to pick which panel closes.
     */
    private void handleTemplate(EventsDataDTO dto, boolean deferOverlays) {
        if (dto.getTemplateType() == 2) {
            String shape = dto.getSingleWidget();
            String filepath = HelperUtils.copyAssetToStorage(CreatorActivity.cameraController.getEventHost(), "Assets","eventVid/portrait_blank.mp4", "blank_template.mp4");
            boolean addSingle = true;
            if (shape != null) {
                try {
                    JSONObject obj = new JSONObject(shape);
                    if (obj.has("info")) {
                        JSONObject shape_data = obj.getJSONObject("info");
                        if (shape_data.has("video_length")) {
                            String duration = shape_data.get("video_length") + "";
                            // one segment of the blank video per started 5 seconds
                            int videoSegmentCount = Integer.parseInt(duration) / 5;
                            if (Integer.parseInt(duration) % 5 != 0) {
                                videoSegmentCount++;
                            }
                            int encodeCount = videoSegmentCount;
                            // A negative segment count is raised to one segment for the encoder.
                            if (videoSegmentCount < 0) {
                                encodeCount = 1;
                            }
                            if (encodeCount > 0) {
                                // String.replace swaps every ".mp4", so blank_template.mp4 becomes
                                // blank_template_out.mp4.
                                String outputPath = filepath.replace(".mp4", "_out.mp4");
                                app.video.encode.VideoEncoder encoder = new app.video.encode.VideoEncoder();
                                // When the encoder reports failure, videoSegmentCount copies of
                                // the blank clip are merged into the same output path and the
                                // video is added from the merger's callback; on success it is
                                // added 1500 ms later on the main looper.
                                boolean copied = encoder.encodeBlank(outputPath, encodeCount);
                                if (!copied) {
                                    String[] paths = new String[videoSegmentCount];
                                    for (int i = 0; i < videoSegmentCount; i++) {
                                        paths[i] = filepath;
                                    }
                                    VideoMerger merger = new VideoMerger();
                                    merger.merge(paths, outputPath, message -> {
                                        CreatorActivity.cameraController.getEditor().addVideo(outputPath, true, false);
                                        updateOverlays(deferOverlays);
                                        return false;
                                    });
                                } else {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            CreatorActivity.cameraController.getEditor().addVideo(outputPath, true, false);
                                            updateOverlays(deferOverlays);
                                        }
                                    }, 1500);
                                }
                                // Set once either path is scheduled, so the fallback below does
                                // not add a second clip.
                                addSingle = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // fall back to the single blank video
                }
            }
            if (addSingle) {
                CreatorActivity.cameraController.getEditor().addVideo(filepath, true, false);
                updateOverlays(deferOverlays);
            }
        }
    }

    /**
     * Shared ending of both attachment flows: re-enables playback, closes the panel tied to the
     * event (PDF when full is true, URL otherwise) and turns off the host's input.
     */
    private void updateOverlays(boolean full) {
        CreatorActivity.cameraController.getEditor().setPlaybackEnabled(true);
        if (full && isPdfVisible()) {
            togglePdfPanel(false);
        } else if (!full && isAttachmentVisible()) {
            toggleAttachmentPanel(false);
        }
        CreatorActivity.cameraController.getEventHost().setInputEnabled(false);
    }

    /**
     * Shows or hides the URL attachment panel. The child fragment is added on show and removed on
     * hide, and executePendingTransactions commits at once so the fragment exists before the panel
     * animates. attachmentFragment is created in onCreateView, so this must run after it. The host
     * always receives the new hidden state, even when nothing changed.
     */
    private void toggleAttachmentPanel(boolean show) {
        boolean isAttached = attachmentFragment.isAdded();
        if(show){
            if (isAttached == false) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(attachmentPanelId, attachmentFragment, "ATTACHMENT_URL_FRAGMENT_TAG");
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

            }

            Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            attachmentPanel.startAnimation(slideUpAnimation);
            attachmentPanel.setVisibility(View.VISIBLE);
            // Raises the panel above the spinner row and grid, which were added to rootLayout
            // earlier.
            attachmentPanel.bringToFront();

            rootLayout.requestLayout();
            rootLayout.invalidate();

        } else {
            // Hiding is skipped unless the fragment is attached and visible, so a second hide does
            // nothing.
            if (isAttached && attachmentFragment.isVisible()) {
                Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
                attachmentPanel.startAnimation(slideDownAnimation);
                attachmentPanel.setVisibility(View.GONE);

                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(attachmentFragment);
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

            }
        }

        CreatorActivity.cameraController.getEventHost().setAttachmentsHidden(!show);
    }

    /**
     * Same sequence as toggleAttachmentPanel, applied to pdfFragment inside the pdfPanelId
     * container.
     */
    private void togglePdfPanel(boolean show){
        boolean isAttached = pdfFragment.isAdded();
        if (show) {
            if (isAttached == false) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(pdfPanelId, pdfFragment, "PDF_ATTACHMENT_URL_FRAGMENT_TAG");
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }

            Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            pdfPanel.startAnimation(slideUpAnimation);
            pdfPanel.setVisibility(View.VISIBLE);
            pdfPanel.bringToFront();

            rootLayout.requestLayout();
            rootLayout.invalidate();

        } else {
            if (isAttached && pdfFragment.isVisible()) {
                Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
                pdfPanel.startAnimation(slideDownAnimation);
                pdfPanel.setVisibility(View.GONE);

                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(pdfFragment);
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

            }

        }

        CreatorActivity.cameraController.getEventHost().setAttachmentsHidden(!show);
    }

    /**
     * true hides the grid and shows the storage-permission prompt; false does the reverse.
     */
    private void setLoadingState(boolean loading){
        if (loading) {
            swipeRefresh.setVisibility(View.GONE);
            permissionText.setVisibility(View.VISIBLE);
        } else {
            swipeRefresh.setVisibility(View.VISIBLE);
            permissionText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true below Android 6, where storage access is granted at install. On newer versions
     * each call that finds READ_EXTERNAL_STORAGE ungranted appends it and its label to the two
     * lists.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return true;
        }

        boolean permitted = true;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionLabels.add("Read Storage");
            permitted = false;
        }

        return permitted;
    }


    /**
     * Chooses between the system permission dialog and the app settings screen. The dialog is used
     * only when permissionRequested is set and either Android would show a rationale for a listed
     * permission or the stored "Read Storage" flag is true; the flag is then set false, so a later
     * call with no rationale due goes to settings.
     */
    private void requestStoragePermission(Context ctx) {


        boolean show = false;
        // Built from whatever checkStoragePermission has appended; an empty list skips the
        // rationale check.
        String[] permissionsArray =permissionList.toArray(new String[permissionList.size()]);
        if (permissionsArray != null && permissionsArray.length > 0) {
            for (int ii = 0; ii < permissionsArray.length; ii++) {
                if (shouldShowRequestPermissionRationale(permissionsArray[ii])) {
                    show = true;
                    break;
                }
            }
        }

        boolean shouldRequest = show;
        if (!shouldRequest) {
            shouldRequest = HelperUtils.getPermissionGranted(ctx, "Read Storage");
        }

        if (shouldRequest && permissionRequested) {
            // Taken again here because clearPermissionLists on the next line empties the list, and
            // the array must be built first.
            permissionsArray = permissionList.toArray(new String[permissionList.size()]);
            this.clearPermissionLists();
            requestPermissions(permissionsArray, permissionRequestCode);
            HelperUtils.setPermissionGranted(ctx, "Read Storage", false);

        } else {
            openAppSettings();
        }
    }


    // random marker that joins the media type prefix and the file path
    private String generateSeparator(){
        // nextInt() % -8998 keeps the sign of nextInt, giving -8997..8997, so adding 9999 yields
        // 1002..18996: 20000 gives 2004 + 9999 = 12003 and -20000 gives 7995, so the separator
        // reads "~12003~" or "~7995~".
        Random r = new Random();
        int randomInt = r.nextInt() % -8998 + 9999;
        return "~" + randomInt + "~";
    }

    /**
     * Opens this app's system details page; request code 859 returns control to onActivityResult,
     * which hides the prompt and reloads.
     */
    private void openAppSettings() {

        this.clearPermissionLists();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 859);

    }

    public void setListener(EditBarBase listener) {
        this.listener = listener;
    }

    /**
     * A panel counts as open while its view is VISIBLE, and as closed while it is still null
     * before onCreateView builds it.
     */
    private boolean isAttachmentVisible() {

        return (attachmentPanel != null && attachmentPanel.getVisibility() == View.VISIBLE);
    }

    private boolean isPdfVisible() {
        return (pdfPanel != null && pdfPanel.getVisibility() == View.VISIBLE);
    }


    @Override
    public void onPostSubmitted(String cachedImagePath, final EventsDataDTO dto) {
        // Applies the event data at once; 500 ms later page loading starts and either the blank
        // video template is built or StoryFields' image is added, and updateOverlays(true) closes
        // the PDF panel. A JSONException from the immediate steps is printed and nothing is
        // scheduled.
        try {
            StoryFields.setEnabled(true);
            CreatorActivity.cameraController.setEventLoading(true);
            CreatorActivity.cameraController.getEventHost().setEventData(dto, false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CreatorActivity.cameraController.setPageLoading(true);
                    if (dto.getTemplateType() == 2) {
                        handleTemplate(dto, true);
                    }  else {
                        CreatorActivity.cameraController.getEditor().addImage(StoryFields.getImagePath(), true, false);
                        updateOverlays(true);
                    }
                }
            }, 500);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUrlAttached(String assest, final EventsDataDTO dto) {
        // Same flow as onPostSubmitted with deferOverlays false, so the URL panel is the one
        // closed; non-template events add the bundled blank portrait WebP, copied to storage,
        // instead of StoryFields' image.
        try {
            StoryFields.setEnabled(true);
            CreatorActivity.cameraController.setEventLoading(true);
            CreatorActivity.cameraController.getEventHost().setEventData(dto, false);

            new Handler().postDelayed(() -> {
                CreatorActivity.cameraController.setPageLoading(true);
                if (dto.getTemplateType() == 2) {
                    handleTemplate(dto, false);
                } else {
                    String filepath = HelperUtils.copyAssetToStorage(CreatorActivity.cameraController.getEventHost(),"Assets","eventImage/portrait_blank.webp", "portrait_blank.webp");
                    CreatorActivity.cameraController.getEditor().addImage(filepath, true, false);
                    updateOverlays(false);
                }
            }, 500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBack() {
        // Closes the URL attachment panel if it is showing.
        if (isAttachmentVisible()) {
            toggleAttachmentPanel(false);
        }
    }


    @Override
    public void onBackPressed() {
           // Closes the PDF panel if it is showing.
           if(isPdfVisible()){
            togglePdfPanel(false);
        }
    }

    /**
     * Spinner entry with a display title and a folder path. Sorting compares titles, but equality
     * compares paths only, so List.contains and List.remove treat two buckets in the same folder
     * as one whatever their titles.
     */
    private class MediaBucket implements Comparable<MediaBucket> {
        private String title = "", path = "";

        public MediaBucket() {
        }

        public MediaBucket(String title, String path) {
            this.title = title;
            this.path = path;
        }

        @Override
        public int compareTo(MediaBucket bucket) {
            // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
            return this.getTitle().compareTo(bucket.title);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            super.equals(o);

            if (o instanceof MediaBucket) {
                MediaBucket newBucket = (MediaBucket) o;
                if (this.getPath().equals(newBucket.getPath())) {
                    return true;
                }
            }

            return false;

        }

        public String getTitle() {
            return this.title;
        }

        public String getPath() {
            return this.path;
        }


    }

    /**
     * Spinner adapter over its own copy of the bucket list. The super constructor gets no list, so
     * getCount and getItem are overridden to serve the copy; later changes to buckets do not reach
     * the spinner.
     */
    private class BucketSpinnerAdapter extends ArrayAdapter<MediaBucket> {
        private List<MediaBucket> items = new ArrayList<>();
        public BucketSpinnerAdapter(Context context, int resource, List<MediaBucket> buckets) {
            super(context, resource);
            items.addAll(buckets);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public MediaBucket getItem(int i) {
            return items.get(i);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // ArrayAdapter fills the row from getItem(position).toString(), which MediaBucket does
            // not override, so the title is written over it here.
            TextView itemTextV = (TextView) super.getDropDownView(position, convertView, parent);
            itemTextV.setText(getItem(position).getTitle());
            // Drop-down rows are half the screen wide and 75 px tall, on dark gray, with the
            // selected bucket in lighter gray.
            itemTextV.setWidth(screenWidth/2);
            itemTextV.setHeight(75);
            itemTextV.setPadding(HelperUtils.dpToPixelsMetrics(5), itemTextV.getPaddingTop(), itemTextV.getPaddingRight(), itemTextV.getPaddingBottom());
            itemTextV.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            itemTextV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_dk));
            itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            if (position == selectedBucketIndex) {
                itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.lighter_gray));
            } else {
                itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            itemTextV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            return itemTextV;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner face: half the screen wide less 32 px, 35 dp tall, rounded
            // background and a drop-down arrow on the right.
            TextView itemTextV = (TextView) super.getView(position, convertView, parent);
            itemTextV.setText(getItem(position).getTitle());
            itemTextV.setMaxWidth(screenWidth/2);
            itemTextV.setWidth(screenWidth/2 - 32);
            itemTextV.setHeight(HelperUtils.dpToPixelsMetrics(35));
            itemTextV.setPadding(HelperUtils.dpToPixelsMetrics(15), HelperUtils.dpToPixelsMetrics(5), HelperUtils.dpToPixelsMetrics(5), HelperUtils.dpToPixelsMetrics(5));
            itemTextV.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            itemTextV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_bg));
            itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            Drawable arrowDd = getResources().getDrawable(R.drawable.ic_arrow_drop_down_white_24dp, null);
            itemTextV.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDd, null);
            itemTextV.setCompoundDrawablePadding(HelperUtils.dpToPixelsMetrics(5));

            itemTextV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            // The layout params are rewritten so the row's laid-out height matches the 35 dp set
            // above.
            ViewGroup.LayoutParams lp=itemTextV.getLayoutParams();
            lp.height=HelperUtils.dpToPixelsMetrics(35);
            itemTextV.setLayoutParams(lp);
            return itemTextV;
        }
    }

    /**
     * Called before the permission dialog and before opening settings, so the next check starts
     * from empty lists.
     */
    public void clearPermissionLists() {
        this.permissionList.clear();
        this.permissionLabels.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // reload media after returning from the app settings
        if (requestCode == 859) {
            // The prompt is hidden first; refresh re-checks through reload and shows it again if
            // access is still not granted.
            setLoadingState(false);
            adapter.refresh();
      }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView creates the adapter, so this is set before any query
        // hands it to a task.
        galleryInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tree is built only on the first call; later calls return the same rootLayout with
        // its adapter, selection and panels as they were.
        if (rootLayout == null) {
            rootLayout = new RelativeLayout(getContext());
            ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout.setLayoutParams(rootParams);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

            spinnerContainer = new RelativeLayout(getContext());
            spinnerContainer.setId(spinnerContainerId);
            ViewGroup.LayoutParams params0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spinnerContainer.setLayoutParams(params0);
            spinnerContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
            displayMetrics = new DisplayMetrics();
            Activity activity = getActivity();
            // screenWidth sizes the spinner rows and the two icon buttons.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            // Permission alert
            permissionText = new TextView(getContext());
            permissionText.setText(getResources().getString(R.string.give_storage_permission));
            permissionText.setTextColor(getResources().getColor(R.color.white));
            permissionText.setBackgroundColor(getResources().getColor(R.color.welderex_red));
            permissionText.setPadding(20, 20, 20, 20);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            permissionText.setLayoutParams(textParams);


            // Tapping the prompt sets permissionRequested, which requestStoragePermission needs
            // before it shows the system dialog.
            permissionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionRequested = true;
                    requestStoragePermission(permissionText.getContext());
                }
            });


            swipeRefresh = new SwipeRefreshLayout(getContext());
            // The indicator spins from the start until resetPaging stops it after the first load.
            swipeRefresh.setRefreshing(true);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefresh.setRefreshing(true);

                    // Reload the media after a delay and stop the refresh indicator afterwards.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing reloads before gridView exists; the indicator is then
                            // cleared 1500 ms after refresh starts, and resetPaging may clear it
                            // sooner.
                            if (gridView!=null){
                                adapter.refresh();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefresh.setRefreshing(false);
                                    }
                                }, 1500);
                            }
                        }
                    }, 3000);

                }
            });


            gridView = new GridView(getContext());
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Keeps repeated scroll callbacks from loading the same page twice; resetLoading
                // clears it 1 ms after each page load.
                boolean loading = false;
                Handler pageLoadingGuard = new Handler();
                Runnable resetLoading = new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    // While swipeRefresh.isRefreshing() is true, the grid is disabled and no page is loaded.
                    // The grid is re-enabled on the next scroll event after that.
                    if (swipeRefresh.isRefreshing()){
                        if ( gridView.isEnabled()){
                            gridView.setEnabled(false);
                        }
                        return;
                    }

                    if ( !gridView.isEnabled()){
                        gridView.setEnabled(true);
                    }

                    // i is the first visible position, i1 the visible count and i2 the total; the
                    // visible count is stored as the grid tag so loadPage can choose where to
                    // scroll after adding a page.
                    gridView.setTag(i1);
                    // Fires when the last entry is on screen: with 250 entries, first visible 240
                    // and 10 visible gives 240 + 10 = 250, so page 2 is appended.
                    if (i2 !=0 && adapter != null && i + i1 == i2) {
                        if (!loading) {
                            loading = true;
                            adapter.loadNextPage();
                            pageLoadingGuard.removeCallbacksAndMessages(null);
                            pageLoadingGuard.postDelayed(resetLoading, 1);
                        }
                    }
                }
            });


            // Thumbnail modes use 3 columns in portrait and 5 in landscape; the audio list uses
            // one column with 70 px of top padding.
            if (mode == 0 || mode == 2 || mode == 3) {
                if(CreatorActivity.cameraController.getEventHost().isPortrait())
                    COLUMN_COUNT = 3;
                else
                    COLUMN_COUNT = 5;
                rootLayout.setPadding(0, 0, 0, 0);
            } else {
                COLUMN_COUNT = 1;
                rootLayout.setPadding(0, 70, 0, 0);
            }

            // The adapter constructor sets gridView's tag, so gridView has to be created before
            // this line.
            adapter = new GalleryAdapter(getContext());
            gridView.setNumColumns(COLUMN_COUNT);
            gridView.setGravity(Gravity.CENTER);

            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions index mediaPaths, so in modes 2 and 3 the tapped string still
                    // carries its type prefix and separator.
                    if (mediaPaths != null && !mediaPaths.isEmpty()) {
                        onItemTapped(view, mediaPaths.get(position), position);
                    }
                }
            });

            // The grid sits inside swipeRefresh, so a pull-down triggers onRefresh above.
            swipeRefresh.addView(gridView);


            attachButton = new TextView(getContext());
            attachButton.setId(attachButtonId);
            String msgStr = getContext().getResources().getString(R.string.icon_paperclip);
            attachButton.setText(msgStr);
            AppUtils.applyIconFont(attachButton, getContext());
            attachButton.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
            attachButton.setTextSize(18);
            attachButton.setGravity(Gravity.CENTER);
            attachButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_bg));
            // Opens the URL attachment panel unless it is already open.
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isAttachmentVisible()) {
                        toggleAttachmentPanel(true);
                    }
                }
            });

            docsButton = new TextView(getContext());
            docsButton.setId(docsButtonId);
            String msgStr2 = getContext().getResources().getString(R.string.icon_docs);
            docsButton.setText(msgStr2);
            AppUtils.applyIconFont(docsButton, getContext());
            docsButton.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
            docsButton.setTextSize(18);
            docsButton.setGravity(Gravity.CENTER);
            docsButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_bg));
            // Opens the PDF panel unless it is already open.
            docsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isPdfVisible()) {
                        togglePdfPanel(true);
                    }
                }
            });


            bucketSpinner = new Spinner(getContext());
            bucketSpinner.setId(bucketSpinnerId);
            boolean isFallbackActive = AppUtils.isNetworkRequested;
            // Both icon buttons start hidden.
            attachButton.setVisibility(View.GONE);
            docsButton.setVisibility(View.GONE);


            bucketNames = new ArrayList<>();
            buckets = new ArrayList<>();
            bucketPaths = new HashMap<>();
            // Buckets are loaded and sorted before the fixed entries go in at index 0 and 1, so
            // "All media" (and "All video" in mode 2) stay at the top.
            loadBucketsFromMedia();
            bucketNames.add(0, "All media");
            bucketPaths.put("All media", "All media");
            buckets.add(0, new MediaBucket("All media", "All media"));

            if (mode == 2) {
                bucketNames.add(1, "All video");
                bucketPaths.put("All video", "All video");
                buckets.add(1, new MediaBucket("All video", "All video"));
            }
            // Mode 0 drops any "All video" name and any bucket whose path is "All video", relying
            // on MediaBucket's path equality.
            if (mode == 0) {
                  if (bucketNames.contains("All video")) {
                    bucketNames.remove(bucketNames.indexOf("All video"));
                    buckets.remove(new MediaBucket("All video", "All video"));
                }
                attachButton.setVisibility(View.GONE);
                docsButton.setVisibility(View.GONE);
            }
            if (mode == 1) {
                attachButton.setVisibility(View.GONE);
                docsButton.setVisibility(View.GONE);
            }

            // The first entry is "All media", whose title and path are the same string.
            selectedBucket = buckets.get(0).getTitle();
            selectedBucketIndex = 0;
            spinnerAdapter = new BucketSpinnerAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, buckets);
            ArrayAdapter<String> spinnerAdap = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, bucketNames) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    TextView itemTextV = (TextView) super.getDropDownView(position, convertView, parent);
                    itemTextV.setText(getItem(position));
                    itemTextV.setWidth(screenWidth/2);
                    itemTextV.setHeight(75);
                    itemTextV.setPadding(HelperUtils.dpToPixelsMetrics(5), itemTextV.getPaddingTop(), itemTextV.getPaddingRight(), itemTextV.getPaddingBottom());
                    itemTextV.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    itemTextV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_dk));
                    itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    if (position == selectedBucketIndex) {
                        itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.lighter_gray));
                    } else {
                        itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    }
                    itemTextV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    return itemTextV;
                }

                @Override
                public View getView(int i, View convertView, ViewGroup parent) {
                    TextView itemTextV = (TextView) super.getView(i, convertView, parent);
                    itemTextV.setText(getItem(i));
                    itemTextV.setMaxWidth(screenWidth/2);
                    itemTextV.setWidth(screenWidth/2 - 32);
                    itemTextV.setHeight(HelperUtils.dpToPixelsMetrics(35));
                    itemTextV.setPadding(HelperUtils.dpToPixelsMetrics(15), HelperUtils.dpToPixelsMetrics(5), HelperUtils.dpToPixelsMetrics(5), HelperUtils.dpToPixelsMetrics(5));
                    itemTextV.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    itemTextV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_bg));
                    itemTextV.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    Drawable arrowDd = getResources().getDrawable(R.drawable.ic_arrow_drop_down_white_24dp, null);
                    itemTextV.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDd, null);
                    itemTextV.setCompoundDrawablePadding(HelperUtils.dpToPixelsMetrics(5));

                    itemTextV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    ViewGroup.LayoutParams lp=itemTextV.getLayoutParams();
                    lp.height=HelperUtils.dpToPixelsMetrics(35);
                    itemTextV.setLayoutParams(lp);
                    return itemTextV;
                }
            };

            bucketSpinner.setAdapter(spinnerAdapter);


            // Reads Spinner's private mPopup by reflection to size its drop-down: full screen
            // height in portrait, wrap content otherwise. If the field lookup or the
            // ListPopupWindow cast fails, the default height stays.
            try {
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);
                // Get private mPopup member variable and try cast to ListPopupWindow
                ListPopupWindow popupWindow = (ListPopupWindow) popup.get(bucketSpinner);
                int dropDownHeight=ListPopupWindow.WRAP_CONTENT;
                if (CreatorActivity.cameraController.getEventHost().isPortrait()) {
                    DisplayMetrics dm = new DisplayMetrics();
                    Activity activity2 = getActivity();
                    activity2.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    dropDownHeight = dm.heightPixels;
                }
                popupWindow.setHeight(dropDownHeight);
            }
            catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
                // silently fail...
            }

            bucketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The filter uses the bucket's folder path, not its title. Android also calls
                    // this for the initial selection once the spinner is laid out, which triggers
                    // a refresh.
                    selectedBucket =  spinnerAdapter.getItem(position).getPath();
                    adapter.refresh();
                    // Updated after refresh; it only affects which drop-down row is highlighted.
                    selectedBucketIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerContainer.addView(bucketSpinner);

            // The cast holds because a RelativeLayout gives children added without params its own
            // LayoutParams type.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    bucketSpinner.getLayoutParams();
            int margin = HelperUtils.dpToPixelsMetrics(10);
            // 10 dp above and below, half that at each side.
            layoutParams.setMargins(margin/2, margin, margin/2, margin);
            bucketSpinner.setLayoutParams(layoutParams);

            rootLayout.addView(spinnerContainer);
            rootLayout.addView(swipeRefresh);

            // In modes 0 and 2 the grid sits below the spinner row; in the other modes the spinner
            // is hidden and the grid starts at the top of rootLayout.
            if (mode == 2 || mode == 0) {
                bucketSpinner.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams swipeRefreshParams = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                swipeRefreshParams.addRule(RelativeLayout.BELOW, spinnerContainerId);
                swipeRefresh.setLayoutParams(swipeRefreshParams);
            } else {
                bucketSpinner.setVisibility(View.GONE);
            }

            DisplayMetrics dm = new DisplayMetrics();
            Activity activity3 = getActivity();
            activity3.getWindowManager().getDefaultDisplay().getMetrics(dm);

            spinnerContainer.addView(attachButton);
            RelativeLayout.LayoutParams attachButtonParams = (RelativeLayout.LayoutParams) attachButton.getLayoutParams();
            // attachButton sits left of docsButton, which is pinned to the right edge; each is a
            // quarter of the screen wide less 32 px and 35 dp tall. Margins are 10 dp above and
            // below and 10 dp / 4 at the sides, so at 3x density 30 px and 7 px.
            attachButtonParams.addRule(RelativeLayout.LEFT_OF, docsButtonId);
            int attachButtonMargin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
            attachButtonParams.setMargins(attachButtonMargin/4, attachButtonMargin, attachButtonMargin/4, attachButtonMargin);
            float dpscale50 = 50 ;
            float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpscale50, dm);
            attachButtonParams.width =  (screenWidth)/4 - 32;
            attachButtonParams.height =  HelperUtils.dpToPixelsMetrics(35);
            attachButton.setLayoutParams(attachButtonParams);

            spinnerContainer.addView(docsButton);
            RelativeLayout.LayoutParams docsButtonParams = (RelativeLayout.LayoutParams) docsButton.getLayoutParams();
            docsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int docsButtonMargin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
            docsButtonParams.setMargins(docsButtonMargin/4, docsButtonMargin, docsButtonMargin/4, docsButtonMargin);
            float dpscale50b = 50 ;
            float widthb = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpscale50b, dm);
            docsButtonParams.width =  (screenWidth)/4 - 32;
            docsButtonParams.height =  HelperUtils.dpToPixelsMetrics(35);
            docsButton.setLayoutParams(docsButtonParams);


            // Both panels fill rootLayout and are added after the grid so they draw over it; being
            // clickable and focusable, they take touches that would otherwise reach the grid
            // beneath.
            attachmentPanel = new RelativeLayout(getContext());
            attachmentPanel.setId(attachmentPanelId);
            attachmentPanel.setClickable(true);
            attachmentPanel.setFocusable(true);
            rootLayout.addView(attachmentPanel);
            RelativeLayout.LayoutParams attachmentPanelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            attachmentPanel.setLayoutParams(attachmentPanelParams);
            attachmentPanel.setVisibility(View.GONE);

            pdfPanel = new RelativeLayout(getContext());
            pdfPanel.setId(pdfPanelId);
            pdfPanel.setClickable(true);
            pdfPanel.setFocusable(true);
            rootLayout.addView(pdfPanel);
            RelativeLayout.LayoutParams pdfPanelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pdfPanel.setLayoutParams(pdfPanelParams);
            pdfPanel.setVisibility(View.GONE);


            // Created once and reused across toggles; the toggle methods add and remove them from
            // the panels.
            if(attachmentFragment == null) {
                attachmentFragment = UrlAttachmentFragment.newInstance("FROM_GALLERY_FRAGMENT");
            }

            if(pdfFragment == null) {
                pdfFragment = PdfAttachmentFragment.newInstance();
            }


            // Added last so the centered permission prompt draws above everything else.
            rootLayout.addView(permissionText);



        }
        return rootLayout;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Re-checks the permission instead of reading grantResults: a refusal shows the prompt, a
        // grant hides it and reloads.
        if (requestCode == permissionRequestCode) {
            boolean permitted = checkStoragePermission();
            if (!permitted)
                setLoadingState(true);

            if (permitted) {
                setLoadingState(false);
                adapter.refresh();
            }
        }
    }



    @Override
    public void onResume() {
        // Reloads on every resume, including after the permission dialog closes; needs the adapter
        // that onCreateView creates.
        super.onResume();
        adapter.refresh();
    }


    /**
     * Builds spinner buckets from external images and, in mode 2, videos. A bucket's folder is its
     * file path up to the last "/", so /storage/emulated/0/DCIM/Camera/a.jpg gives
     * /storage/emulated/0/DCIM/Camera. Both lists are sorted at the end.
     */
    private void loadBucketsFromMedia() {
        // Load external images
        Cursor imagecursor = null;
        String[] imageProjection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
        // The provider wraps the selection in parentheses, so this text closes the WHERE clause
        // and appends a GROUP BY on bucket_display_name, returning one row per bucket name.
        String bucketSelection = "mime_type IS NOT NULL) GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        imagecursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.getContentUri("external"),
                imageProjection, bucketSelection, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        // Load external videos
        Cursor videoCursor = null;
        // The Images column constants name the same columns in the video table.
        String videoProjection[] = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
        videoCursor = getContext().getContentResolver().query(
                MediaStore.Video.Media.getContentUri("external"),
                videoProjection, bucketSelection, null,
                MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");

        if (imagecursor != null) {
            if (bucketNames == null)
                bucketNames = new ArrayList<String>();
            if (buckets == null)
                buckets = new ArrayList<MediaBucket>();

            imagecursor.moveToFirst();
            while (imagecursor.isAfterLast() == false) {
                if (imagecursor != null) {
                    String bucket = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    String fullImagePath = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    String bucketSource = fullImagePath.substring(0, fullImagePath.lastIndexOf("/"));
                    // A name keeps the folder of its first row; image buckets are appended without
                    // a duplicate check, while video buckets below are checked with contains.
                    if (!bucketPaths.containsKey(bucket)) {
                        bucketPaths.put(bucket, bucketSource);
                        bucketNames.add(bucketNames.size(), bucket);
                    }
                    MediaBucket mediaBucket = new MediaBucket();
                    mediaBucket.setTitle(bucket);
                    mediaBucket.setPath(bucketSource);
                    buckets.add(buckets.size(), mediaBucket);
                }
                imagecursor.moveToNext();
            }
            imagecursor.close();
        }

        if (videoCursor != null) {
            if (bucketNames == null)
                bucketNames = new ArrayList<String>();
            if (buckets == null)
                buckets = new ArrayList<MediaBucket>();

            // Video folders count only in mode 2; in other modes the cursor is just closed.
            if (mode == 2) {
                videoCursor.moveToFirst();
                while (videoCursor.isAfterLast() == false) {
                    if (videoCursor != null) {
                        String bucket = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                        String fullImagePath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        String bucketSource = fullImagePath.substring(0, fullImagePath.lastIndexOf("/"));
                        if (!bucketPaths.containsKey(bucket)) {
                            bucketPaths.put(bucket, bucketSource);
                            bucketNames.add(bucketNames.size(), bucket);
                        }
                        MediaBucket mediaBucket = new MediaBucket();
                        mediaBucket.setTitle(bucket);
                        mediaBucket.setPath(bucketSource);
                        // contains uses MediaBucket.equals, so a folder already added from images
                        // is not added again.
                        if (!buckets.contains(mediaBucket)) {
                            buckets.add(buckets.size(), mediaBucket);
                        }
                    }
                    videoCursor.moveToNext();
                }
            }
            videoCursor.close();
        }

        Collections.sort(bucketNames);
        Collections.sort(buckets);
    }


    /**
     * Only on-screen rows exist as grid children, so this whitens the visible rows; rows scrolled
     * back in take their color from getView via selectedPosition.
     */
    private void resetTextColors() {

        for (int i = 0; i < gridView.getChildCount(); i++) {
            View cview = gridView.getChildAt(i);
            if (cview != null && cview instanceof TextView) {
                ((TextView)cview).setTextColor(gridView.getContext().getResources().getColor(R.color.white));
            }
        }
    }



    /**
     * Mode 2 loader. Static with a weak fragment reference, so a pending task does not keep a
     * destroyed fragment alive. It runs the CursorLoader query on the pool thread and writes into
     * paths, which is the adapter's items list at launch.
     */
    private static class MediaLoaderTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<GalleryFragment> pRef; // our weak self-reference
        private ArrayList<String> paths;
        private CursorLoader loader;


        MediaLoaderTask(GalleryFragment gallery, CursorLoader loder,ArrayList<String> paths) {
            this.pRef = new WeakReference<>(gallery);
            this.loader = loder;
            this.paths = paths;
        }
        @Override
        protected Void doInBackground(Void... params) {
            GalleryFragment gallery = pRef.get();
            if (gallery == null)
                return null;

            // loadInBackground runs the query synchronously on this pool thread.
            Cursor cursor = loader.loadInBackground();
            try{
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (path == null)
                        continue;
                    File imgFile = new File(path);
                    if (!imgFile.exists()) {
                        continue;
                    }

                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                    if (mimeType.contains("gif"))
                        continue;
                    if ("video/mp4".equals(mimeType)) {
                        paths.add("v"+gallery.separator+path);
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(gallery.getActivity()).load(path);
                        request.override(100, 100);
                        request.skipMemoryCache(false);
                    } else if (mimeType.startsWith("image")) {
                        paths.add("i" + gallery.separator + path);
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(gallery.getActivity()).load(path);
                        request.override(100, 100);
                        request.skipMemoryCache(false);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            // paths is the adapter's items list itself, so the rows already sit in the adapter.
            gallery.adapter.setItems(paths);
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            GalleryFragment gallery = pRef.get();
            // refresh swaps in a new items list, so a task whose list is no longer current ran for
            // an older query and its result is dropped; otherwise the grid is notified and
            // resetPaging copies the first page into mediaPaths.
            if (gallery == null || gallery.adapter.items != paths)
                return;

            gallery.adapter.notifyDataSetChanged();
            gallery.adapter.resetPaging();
        }
    }

    /**
     * Mode 3 loader: same pattern as MediaLoaderTask, but keeps only video/mp4 rows, each tagged
     * "v".
     */
    private static class VideoLoaderTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GalleryFragment> pRef; // our weak self-reference
        private ArrayList<String> paths;
        private CursorLoader loader;

        VideoLoaderTask(GalleryFragment gallery, CursorLoader loader, ArrayList<String> paths) {
            this.pRef = new WeakReference<>(gallery);
            this.loader = loader;
            this.paths = paths;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final GalleryFragment gallery = pRef.get();
            if (gallery == null) {
                return null;
            }
            Cursor cursor = loader.loadInBackground();

            try {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (path == null)
                        continue;
                    File imgFile = new File(path);
                    if (!imgFile.exists()) {
                        continue;
                    }

                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                    if (mimeType.contains("gif")) {
                        continue;
                    } else if ("video/mp4".equals(mimeType)) {
                        paths.add("v" + gallery.separator + path);
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(gallery.getActivity()).load(path);
                        request.override(100, 100);
                        request.skipMemoryCache(false);
                    } else if (mimeType.startsWith("image")) {
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            gallery.adapter.setItems(paths);
            return null;

         }

        @Override
        protected void onPostExecute(Void aVoid) {
            GalleryFragment gallery = pRef.get();
            if (gallery == null || gallery.adapter.items != paths)
                return;

            gallery.adapter.notifyDataSetChanged();
            gallery.adapter.resetPaging();
            // The host activity must be a CreatorActivity; its counterView is shown only when no
            // MP4 video was found.
            int length = paths.size();
            ((CreatorActivity) gallery.getActivity()).counterView.setVisibility(length == 0 ? View.VISIBLE: View.GONE);

        }
    }


    /**
     * Loader for modes 0 and 1. It receives a cursor already queried on the calling thread, reads
     * it here in reverse and closes it in onPostExecute on the main thread. Entries are plain
     * paths without a type prefix.
     */
    private static class CursorMediaTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GalleryFragment> pRef; // our weak self-reference
        private ArrayList<String> paths;
        private Cursor cursor;

        CursorMediaTask(GalleryFragment gallery, Cursor cursor, ArrayList<String> paths) {
            this.pRef = new WeakReference<>(gallery);
            this.cursor = cursor;
            this.paths = paths;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final GalleryFragment gallery = pRef.get();
            if (gallery == null) {
                return null;
            }
            final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Walking from the last row back to the first reverses the provider's row order, since
            // queryMedia passes no sort order.
            cursor.moveToLast();
             // On an empty cursor, moveToLast returns false and getString throws. The catch around
             // each row then leaves paths empty.
             try {
                do {
                    try {
                    // A failure on one row is printed and the walk goes on; continue in a do-while
                    // jumps straight to moveToPrevious.
                    String path = cursor.getString(columnIndex);

                    File imgFile = new File(path);
                    if (!imgFile.exists()) {
                        continue;
                    }

                    // Mode 1 keeps paths ending in "aac"; other modes keep every file except GIFs
                    // while the creator mode is "cr_img".
                    if (gallery.mode == 1) {
                        if (path.endsWith("aac")) {
                            paths.add(path);
                        }
                    } else if (!CreatorActivity.cameraController.getCreatorMode().equals("cr_img") || !path.endsWith(".gif")) {
                        paths.add(path);
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(gallery.getActivity()).load(path);
                        request.override(100, 100);
                        request.skipMemoryCache(false);
                    }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToPrevious());

                 gallery.adapter.setItems(paths);
             } catch (Exception e) {
                 e.printStackTrace();
             }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Closed here even when the fragment is gone, because doInBackground may have returned
            // early without reading it.
            if (cursor != null)
                cursor.close();
            GalleryFragment gallery = pRef.get();
            if (gallery == null || gallery.adapter.items != paths)
                return;
           gallery.adapter.notifyDataSetChanged();
           gallery.adapter.resetPaging();


        }

    }

    /**
     * Grid adapter. items holds every path the last query found; mediaPaths, a fragment field,
     * holds the pages shown so far. pageIndex counts loaded pages of 250, and resetPaging sets
     * columns, cellSize and columnPadding before the first page loads.
     */
    private class GalleryAdapter extends BaseAdapter {
        private Context context;
        int pageIndex = 0;
        int pageSize = 250;
        ArrayList<String> items;
        int columns;
        int cellSize;
        int columnPadding;

        public GalleryAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
            mediaPaths = new ArrayList<String>();
            pageIndex = 0;
            // Needs gridView to exist; the tag carries the visible count that loadPage reads.
            gridView.setTag(0);
        }

        public void setItems(ArrayList<String> paths) {
        }

        @Override
        public int getCount() {
            int count = mediaPaths.size();
            return count;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; callers read mediaPaths directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if ((mode == 0 || mode == 2 || mode == 3)) {
                // The last split segment is the path: the part after the separator in modes 2 and
                // 3, and the whole plain path in mode 0.
                String[] _separated = mediaPaths.get(i).split(separator);
                String path = _separated[_separated.length - 1];

                if (view == null) {
                    holder = new ViewHolder();
                    holder.imageView = new ImageView(context);
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    holder.imageView.setBackgroundColor(Color.parseColor("#3d3d3d"));
                    // Modes 2 and 3 wrap the image in a RelativeLayout with a video icon in the
                    // top-right corner, shown only for "v" entries.
                    if (mode == 2 || mode == 3) {
                        holder.container = new RelativeLayout(context);
                        String type = _separated[0];
                        holder.container.addView(holder.imageView);
                        holder.container.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));

                        // video badge
                        holder.videoBadge = new TextView(context);
                        holder.videoBadge.setText(R.string.icon_videocapture);
                        holder.videoBadge.setTextSize(16);
                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.setMargins(10 ,10 ,10, 10);
                        holder.videoBadge.setLayoutParams(layoutParams);
                        AppUtils.applyIconFont(holder.videoBadge, context);

                        holder.container.addView(holder.videoBadge);

                        if (type.equals("v")) {
                            holder.videoBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.videoBadge.setVisibility(View.GONE);
                        }

                        view = holder.container;
                    } else {
                        view = holder.imageView;
                    }
                    // Stored under a keyed tag, leaving the plain view tag to Glide, which uses a
                    // target view's tag to track its request.
                    view.setTag(R.string.glide_tag_key, holder);
                } else {
                    // Recycled cells reuse their holder; only the badge visibility depends on the
                    // new entry.
                    holder = (ViewHolder) view.getTag(R.string.glide_tag_key);
                    if (mode == 2 || mode == 3) {
                        String type = _separated[0];
                        if (type.equals("v")) {
                            holder.videoBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.videoBadge.setVisibility(View.GONE);
                        }

                    } else {
                        holder.imageView = (ImageView) view;
                    }
                }

                // 8 px at the sides and columnPadding + 8 above and below.
                view.setPadding(8, columnPadding + 8, 8, columnPadding + 8);

                // Glide loads a cellSize square thumbnail into the holder's ImageView, replacing
                // any request the recycled view still had.
                com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(context).load(path);
                request.override(cellSize, cellSize);
                request.skipMemoryCache(false);
                request.into(holder.imageView);
                return view;
            } else {
                // Audio rows show only the file name after the last "/", in blue when the row is
                // selectedPosition.
                String[] _separated = mediaPaths.get(i).split("/");
                String path = _separated[_separated.length - 1];
                TextView textview;
                if (view == null) {
                    textview = new TextView(context);
                    textview.setGravity(Gravity.CENTER);
                    textview.setPadding(25, 25, 25, 25);
                    textview.setTextSize(14);
                } else {
                    textview = (TextView) view;
                }

                if (selectedPosition == i) {
                    textview.setTextColor(getContext().getResources().getColor(R.color.blue_sky));
                } else {
                    textview.setTextColor(getContext().getResources().getColor(R.color.white));
                }

                textview.setText(path);

                return textview;
            }

        }

        /**
         * Runs after each load: recomputes the cell size from the host's display width and
         * COLUMN_COUNT, loads page 1 when items exist and stops the refresh indicator. mediaPaths
         * is not cleared here; reload cleared it before the query.
         */
        private void resetPaging() {
            pageIndex = 0;
            DisplayMetrics metrics = CreatorActivity.cameraController.getEventHost().getResources().getDisplayMetrics();
            columns = COLUMN_COUNT;
            // On a 1080 px wide display with 3 columns cellSize is 360 and nothing is left over;
            // at 1081 px the leftover is 1, so columnPadding is 2.
            cellSize = (metrics.widthPixels / columns);
            computeColumnPadding(cellSize, metrics.widthPixels, columns);
            if (items != null && !items.isEmpty()) {
                loadPage(1);
            }
            swipeRefresh.setRefreshing(false);
        }

        /**
         * Fresh lists rather than cleared ones, so a task still running for an earlier query fills
         * a list that is no longer items and its onPostExecute drops the result.
         */
        private void refresh() {
            items = new ArrayList<String>();
            mediaPaths = new ArrayList<String>();
            pageIndex = 0;
            gridView.setTag(0);
            reload();
        }

        /**
         * Stops after showing the prompt when storage permission is not granted; otherwise picks
         * the query by mode: 2 images and videos, 3 videos, 0 and 1 queryMedia.
         */
        private void reload() {
            items.clear();
            mediaPaths.clear();

            boolean permitted = checkStoragePermission();
            if (permitted) {
                setLoadingState(false);
            } else {
                setLoadingState(true);
                return;
            }


            if (mode == 2) {
                queryFiles(context);
            } else if (mode == 3) {
                queryVideos(context);
            } else {
                queryMedia(context);
            }
        }

        public void loadNextPage() {
            loadPage(pageIndex + 1);
        }

        /**
         * Appends page when it is past those already loaded. The start comes from pageIndex, not
         * from page, and the end is capped at items.size(): with 600 items pages cover 0-250,
         * 250-500 and 500-600, and a fourth call finds start 750 not below end 600 and returns.
         */
        private void loadPage(int page) {
            if (page <= pageIndex) {
                return;
            }

            int start = pageStart(page);
            int end = pageEnd(page);

            if (start >= end) {
                return;
            }

            for (int i = start; i < end; i++) {
                mediaPaths.add(items.get(i));
            }

            // After appending, the grid jumps to position 1 for the first page, or to (start -
            // visible count) + columns for later ones: start 250, 12 visible and 3 columns gives
            // 241, near the old end.
            pageIndex++;
            Integer current = (Integer) gridView.getTag();
            if (current != null) {
                if (start == 0) {
                    gridView.setSelection(1);
                } else {
                    gridView.setSelection((start - current) + columns);
                }
            }
        }

        private int pageStart(int page) {
            int start = pageIndex * pageSize;
            return start;
        }

        private int pageEnd(int page) {
            int end = page * pageSize;
            if (end > items.size()) {
                end = items.size();
            }
            return end;
        }

        /**
         * columnPadding is twice the pixels left after the cells, since the integer division in
         * resetPaging can leave a remainder.
         */
        private void computeColumnPadding(int itemDimension, int listDimension, int columns) {
            int diff = listDimension - (itemDimension * columns);
            columnPadding = diff * 2;
        }

        /**
         * Mode 2 query on the Files table, newest first by date added. A folder bucket matches
         * with LIKE %folder%, so files in its subfolders match as well.
         */
        private void queryFiles(Context ctx) {
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.TITLE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME
            };

            String selection = "";
            String[] selectionArgs = null;
            if (!com.google.common.base.Strings.isNullOrEmpty(selectedBucket) && selectedBucket != null && !selectedBucket.equals("All media")) {
                if (selectedBucket.equals("All video")){
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                } else {
                    // The provider wraps the selection in parentheses, so the literal ") AND ("
                    // turns it into (image OR video) AND (_data LIKE ?).
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                            ") AND (" + MediaStore.Files.FileColumns.DATA + " LIKE ? ";
                    selectionArgs = new String[]{"%" + selectedBucket + "%"};
                }

            } else {
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            }
            CursorLoader loder = new CursorLoader(context,
                    uri,
                    projection,
                    selection,
                    selectionArgs,
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

            // The task receives items itself, which is how its rows reach the adapter.
            MediaLoaderTask mediaTask = new MediaLoaderTask(galleryInstance, loder, items);
            mediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }


        /**
         * Modes 0 and 1: images, optionally limited to one folder with LIKE, or all external
         * audio. The query runs here on the calling thread with no sort order, and the open cursor
         * goes to CursorMediaTask, which closes it.
         */
        private void queryMedia(Context ctx) {
            Uri uri;
            String bucketTitleKey = "";
            if (mode == 0) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                bucketTitleKey = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            } else {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                bucketTitleKey = MediaStore.Audio.Media.DISPLAY_NAME;
            }
            String[] _columns = {MediaStore.Images.Media.DATA, bucketTitleKey};
            Cursor crs;
            if (mode == 0) {
                if (!com.google.common.base.Strings.isNullOrEmpty(selectedBucket) && selectedBucket != null && !selectedBucket.equals("All media")) {
                    String selectionValues = "%" + selectedBucket + "%";
                    String where = "" + MediaStore.Images.Media.DATA + " LIKE ? ";
                    String[] selectionArgsImages = {selectionValues};
                    crs = context.getContentResolver().query(uri,
                            _columns,
                            where, selectionArgsImages, null);
                } else {
                    crs = context.getContentResolver().query(uri,
                            _columns,
                            null, null, null);
                }

            } else {
                crs = context.getContentResolver().query(uri,
                        _columns,
                        null, null, null);
            }
            CursorMediaTask mediaTask = new CursorMediaTask(galleryInstance, crs, items);
            mediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        /**
         * Mode 3 query: every external video file, newest first, loaded into items by
         * VideoLoaderTask.
         */
        private void queryVideos(Context ctx) {
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.TITLE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME
            };

            // Logs a verbose message when this runs on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppLog.verbose("Main_Thread_Run","onSuccessSendToFinish() Running on main thread");
            }

            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

            CursorLoader loder = new CursorLoader(context,
                    uri,
                    projection,
                    selection,
                    null,
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

            VideoLoaderTask task = new VideoLoaderTask(GalleryFragment.this.galleryInstance, loder, items);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Per-cell views kept on the recycled view; container and videoBadge exist only in modes 2 and
     * 3.
     */
    private static class ViewHolder {
        ImageView imageView;
        RelativeLayout container;
        TextView videoBadge;
    }

}
