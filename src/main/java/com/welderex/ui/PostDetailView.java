/*
 * Presents one post in a detail screen: it binds author, time, like and reaction views, drives a
 * VideoPlayerPresenter, and runs the save, download, share, delete and report actions. The host
 * wires it through the attach setters, setThumbDTO and setSavedArguments. It then calls
 * onCreateDetail to build the player and pick video or image, and attachToLayout to bind views.
 * Save and download requests set pendingAction, pass a storage-permission check and click the
 * share button, whose working listener is installed when setTitle reaches the descriptor given to
 * the player. Downloads then go on through prepareShare and shareContent, which build a short
 * dynamic link and open ShareActivity.
 */
package com.welderex.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welderex.feed2.ThumbnailItem;
import app.api.response.ApiResponse;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.net.toolbox.StringRequest;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.CreatorActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.HashtagEditDialogFragment;
import com.welderex.ProfileActivity;
import com.welderex.ShareActivity;
import com.welderex.VideoClipDownloader;
import com.welderex.api.EventApi;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.loader.MediaDescriptor;
import com.welderex.database.AppDatabase;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SettingDTO;
import com.welderex.template.TemplateContributorsActivity;
import com.welderex.ui.common.BottomBarColorResolver;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.TimeAgoFormatter;
import com.live.hootout.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick is the shared listener for the like, back, more, reply, reaction, template,
 * author-picture and action_right views, told apart by view id.
 */
public class PostDetailView implements View.OnClickListener {
    /**
     * Used as the Volley and API request tag, so onDetachView can cancel every request started
     * here with one call; onStartDetail cancels a separate per-post tag formed as this name plus
     * "_" plus the post id.
     */
    private static final String CLASS_NAME = PostDetailView.class.getName();
    /**
     * Static, so one resolver instance is shared by every presenter; it supplies the white and red
     * heart colours.
     */
    private static BottomBarColorResolver colors = new BottomBarColorResolver();
    /**
     * Public and static: changing it affects the options menu of every instance, where it decides
     * whether the owner sees a delete entry.
     */
    public static boolean showDeleteOption = true;
    private MyFeedsReplyActivity activity;
    /**
     * Checked by the author image callback so a presenter marked recycled does not paint a picture
     * into a view that may now belong to another post.
     */
    private boolean recycled;
    private Context context;
    private AppDatabase database;
    private Resources resources;
    /**
     * Read from the saved arguments key IS_EVENTAPPLIEDMODE in onCreateDetail; when true,
     * setupLikeButton hides the like button and count and playSource mutes the player.
     */
    private boolean eventAppliedMode = false;
    private boolean showNotificationBack = false;
    /**
     * Set to "video" or "i" in onCreateDetail from the post content type; getDescription returns
     * it, and the share listener uses it to choose the video or image branch.
     */
    private String mediaType = null;
    private Gson gson = null;
    private LinearLayout authorInfoLayout = null;
    private RelativeLayout authorInfoContainer = null;
    /**
     * Zero means no index has been set yet; layoutUpdater then shows 1 instead.
     */
    int currentIndex = 0;
    private TextView shareButton;
    private View rootView;
    private Runnable pendingHideTask = null;
    private TextView counterIndicator;
    private TextView statusView;
    private TextView likeButton;
    private TextView likeCountView;
    /**
     * Both are filled from the short dynamic link in the success callbacks: shareUri takes the
     * preview link and postUri the short link, whose string ends up in the shared text.
     */
    Uri shareUri;
    Uri postUri = null;
    /**
     * Built in the constructor, replaced in onCreateDetail and set to null by clearMediaCallbacks,
     * which is why most public methods check it for null before use.
     */
    private VideoPlayerPresenter playerController;
    /**
     * Assigned in onCreateDetail and handed to CacheContentTask after a delete, which keeps only a
     * weak reference to it.
     */
    private PostDetailView selfRef;
    private PostDetailView parentPresenter;
    private boolean isVideo = false;
    /**
     * Must be set through setSavedArguments before onCreateDetail, which reads a boolean from it
     * without a null check.
     */
    private Bundle savedArguments = null;
    private MediaDescriptor shareSource;
    /**
     * Created lazily on the first share and reused for later share-count updates.
     */
    private IxnoRixClient shareCountRequest = null;
    private CardView templateCard = null;
    private SimpleDraweeView templatePicView = null;
    private TextView templateHashtagView = null;
    private SimpleDraweeView authorPicView = null;
    private DetailListener callback;
    private TextView userNameView = null;
    private TextView postTimeView = null;
    private ProgressDialog progressDialog;
    /**
     * The post being shown; nearly every action reads its ids, content type, hashtags and profile
     * fields.
     */
    private ThumbnailItem thumbDTO;
    /**
     * Static, so one value is shared by every presenter; attachContext, onResumeDetail and
     * layoutUpdater (through setLanguage) all overwrite it with the currently selected language.
     */
    private static String language;
    /**
     * Posted to rootView by refreshDetailsLater, so it runs on the UI thread after layout; it
     * fills the thread counter, author name, times and avatar from thumbDTO.
     */
    private Runnable layoutUpdater = new Runnable() {
        @Override
        public void run() {

            if (rootView != null) {
                ViewGroup topBar = (ViewGroup) rootView.findViewById(R.id.pr_details_top_bar);
                counterIndicator = (TextView) rootView.findViewById(R.id.counter_indicator);
                // A null thread count counts as 0. For example, a count of 3 with currentIndex 0
                // sets the counter to 1 and shows the top bar, while a count of 1 hides the bar.
                if ((thumbDTO.getThreadCount() != null ? thumbDTO.getThreadCount() : 0) > 1) {
                    if (currentIndex != 0) {
                        setCounterIndex(currentIndex);
                    } else {
                        setCounterIndex(1);
                    }
                    topBar.setVisibility(View.VISIBLE);
                } else {
                    topBar.setVisibility(View.GONE);
                }
                // The counter text is still updated above, but the indicator view itself is hidden
                // here regardless of the thread count.
                counterIndicator.setVisibility(View.GONE);
                // A post with exampleId 0 gets no author block; the else branch hides the whole
                // author layout instead.
                if (thumbDTO.getExampleId() != 0) {
                    authorInfoContainer = (RelativeLayout) rootView.findViewById(R.id.authorInfo);
                    // Wires the back, more and notification buttons and hides the share button
                    // before the author fields are filled below.
                    bindDetailViews(authorInfoContainer);
                    TextView userNameTextView = (TextView) rootView.findViewById(R.id.tvAuthName);
                    authorInfoContainer.bringToFront();
                    if (thumbDTO.getUserName() != null){
                        String userNameString = thumbDTO.getUserName();
                        WelderexHelper.identity(userNameString);
                        userNameTextView.setText(userNameString);
                    }
                    if (thumbDTO.getPostTime() != null){
                        // tv_time receives the helper's normalized date, while tv_post_time below
                        // receives a relative "ago" text in the chosen language.
                        String normalizedDateForPost = WelderexHelper.normalizeDate(thumbDTO.getPostTime());
                        TextView postTime = (TextView)rootView.findViewById(R.id.tv_time);
                        postTime.setText(normalizedDateForPost);
                    }
                    templateCard = (CardView) rootView.findViewById(R.id.template_pic_container_card);
                    templatePicView = (SimpleDraweeView) rootView.findViewById(R.id.ivTemplatePic);
                    templateHashtagView = (TextView) rootView.findViewById(R.id.text_template_hashtag);
                    templatePicView.setVisibility(View.GONE);
                    templateCard.setVisibility(View.GONE);
                    templateHashtagView.setVisibility(View.GONE);

                    userNameView = rootView.findViewById(R.id.tv_user_name);

                    String userNameStringActual = thumbDTO.getUserName();
                    WelderexHelper.identity(userNameStringActual);
                    userNameView.setText(userNameStringActual);
                    // Refreshes the shared language field just before it picks the formatter
                    // below.
                    setLanguage(WelderexHelper.getSelectedLanguage(context));
                    postTimeView = rootView.findViewById(R.id.tv_post_time);
                    String actualDateForPost = "";
                    // Only "en", "hi" and "mr" produce text; any other language leaves the post
                    // time view empty. The post time is passed to the Date constructor as epoch
                    // milliseconds.
                    if(language.equals("en")){
                        actualDateForPost = TimeAgoFormatter.englishAgo(new Date(thumbDTO.getPostTime()),new Date());
                    }else if(language.equals("hi")){
                        actualDateForPost = TimeAgoFormatter.hindiAgo(new Date(thumbDTO.getPostTime()),new Date());
                    }else if(language.equals("mr")){
                        actualDateForPost = TimeAgoFormatter.marathiAgo(new Date(thumbDTO.getPostTime()),new Date());
                    }
                    postTimeView.setText(actualDateForPost);
                    authorPicView = (SimpleDraweeView) rootView.findViewById(R.id.ivAuthorPic);

                    // The stored profile image name is turned into a full URL first; the loader's
                    // callback applies a round hierarchy and the loaded URI only if this presenter
                    // is not recycled.
                    String authorImg = thumbDTO.getProfileImage();
                    if(authorImg != null){
                        authorImg = com.welderex.utils.media.MediaUtils.buildProfileImageUrl(authorImg);
                        new MediaUtils(){
                            @Override
                            public void onImageLoaded(boolean fromCache, Uri uri, int statusCode) {
                                if(!isRecycled()){
                                    authorPicView.setHierarchy(buildImageHierarchy(authorPicView.getContext()));
                                    authorPicView.setImageURI(uri, authorPicView.getContext());
                                }
                            }
                        }.loadImage(authorImg, authorPicView.getContext());
                    }
                    // This only registers this presenter as the click listener, so tapping the
                    // avatar reaches the ivAuthorPic branch of onClick.
                    attachPlaceholder(authorPicView);


                } else {
                    authorInfoLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Lazily loaded once in buildImageHierarchy and reused for later avatar loads.
     */
    private Drawable placeholderDrawable = null;
    /**
     * Holds one of the localized strings for share, download or save to gallery; it must be set
     * before the share button is clicked, because the click listener and saveToGallery call equals
     * on it.
     */
    private String pendingAction = null;
    /**
     * Either LINK_TYPE_NORMAL or LINK_TYPE_TWITTER; shareMedia resets it to normal after a Twitter
     * share, so the special type applies to one share.
     */
    private String linkType = "LINK_TYPE_NORMAL";
    /**
     * Appended as the s query value of the preview image URL in shareMedia, then reset to 200, so
     * a custom size lasts for one share.
     */
    private int thumbSize = 200;
    private ProgressDialog downloadingDialog = null;
    /**
     * Chooses the _trimdw.mp4 or _dw.mp4 cache name and is passed to the player download; the
     * share listener clears it once a download starts.
     */
    private boolean trimVideo = false;
    /**
     * Public so the host can pass it through; onPermissionResult acts only on results carrying
     * this code.
     */
    public int permissionRequestCode = 8756;
    /**
     * Parallel lists: each missing permission and its user-facing label are appended together by
     * checkStoragePermissions and both are cleared when the user taps grant.
     */
    private List<String> pendingPermissions = new ArrayList<String>();
    private List<String> pendingPermissionLabels = new ArrayList<String>();
    private AlertDialog permissionDialog = null;
    /**
     * Passed to VideoClipDownloader.fetchAndMerge: start shows the blocking dialog, a merged file
     * goes straight to prepareShare as a file share, and finishing dismisses the dialog, which
     * assumes onStart ran first.
     */
    private VideoClipDownloader.VideoMergeListener downloadListener = new VideoClipDownloader.VideoMergeListener() {

        @Override
        public void onStart() {
            showDownloadingDialog();
        }

        @Override
        public void onMerged(String mergedFilePath) {
            prepareShare(mergedFilePath, true);
        }

        @Override
        public void onDownloadsFinished() {
            dismissDownloadDialog();
        }
    };

    /**
     * The player made here only receives the callback; onCreateDetail replaces it with a fully
     * configured one.
     */
    public PostDetailView(DetailListener callback) {
        this.callback = callback;
        playerController = new VideoPlayerPresenter(callback);

    }

    /**
     * Builds the MediaDescriptor the player uses for sharing: setTitle installs the real
     * share-button listener, getUrl reports the player's local video path, getDescription reports
     * mediaType and getTitle builds a caption from the hashtags.
     */
    private void initShareListener() {
        shareSource = new MediaDescriptor() {
            @Override
            public void setTitle(final String title) {
                // Without a bound share button the title is dropped, and the button keeps its
                // placeholder toast listener from bindData.
                if (shareButton == null) {
                    return;
                }
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read at click time, so the branch follows whatever mediaType
                        // onCreateDetail set.
                        final String mediaKind = shareSource.getDescription();
                        // Share needs no local file: shareMedia builds a dynamic link and shares
                        // text only.
                        if (pendingAction.equals(getResources().getString(R.string.hoot_share))) {
                            shareMedia(null, title);
                        } else if (pendingAction.equals(getResources().getString(R.string.hoot_download))||
                                    pendingAction.equals(getResources().getString(R.string.hoot_save_to_gallery))) {
                            /**
                             *  The media kind is "video" for videos and "i" for images,
                             *  their cached files use .mp4 and .png respectively.
                             */
                            if ("video".equalsIgnoreCase(mediaKind)) {
                                // Cache name is the post id plus a suffix: post 42 becomes
                                // 42_dw.mp4, or 42_trimdw.mp4 when trimVideo is set, under the
                                // HootVideos folder.
                                File videoFile = WelderexHelper.createVideoFile(shareButton.getContext(), "HootVideos",
                                        thumbDTO.getExampleId().toString() + (trimVideo ? "_trimdw.mp4" : "_dw.mp4"));
                                // A remote http title or a missing cache file means the video must
                                // be fetched first; otherwise the existing file is saved right
                                // away below.
                                if (title.startsWith("http") || !videoFile.exists()) { //to download new video
                                    playMedia();

                                    // The length of the plain id.mp4 cache file is passed as a
                                    // size hint; File.length returns 0 when that file does not
                                    // exist.
                                    File sizeSource = WelderexHelper.createVideoFile(getActivity().getApplicationContext(),"HootVideos",
                                            thumbDTO.getExampleId().toString() + ".mp4");

                                    Long fileSize = null;
                                    try{
                                        fileSize = sizeSource.length();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    final File file = videoFile;

                                    // Run when the player download ends: a non-null message takes
                                    // the completed path, while a null message still saves the
                                    // target file if it exists on disk.
                                    Handler.Callback callback = new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            if (msg != null) {
                                                if(playerController != null){
                                                    playerController.hideDownloadProgress();
                                                }
                                                if(pendingAction.equals(getResources().getString(R.string.hoot_share))){
                                                    shareMedia(file, null);
                                                }else if(pendingAction.equals(getResources().getString(R.string.hoot_download))
                                                        || pendingAction.equals(getResources().getString(R.string.hoot_save_to_gallery))
                                            ){
                                                    playerController.hideDownloadProgress();
                                                    // Copy first, then register the original file with
                                                    // the media store; only a download whose copy
                                                    // succeeded goes on to prepareShare.
                                                    boolean isFileSaved = saveToGallery(file.getAbsolutePath());
                                                    scanMediaFile(file.getAbsolutePath());
                                                    if(pendingAction.equals(getResources().getString(R.string.hoot_download))
                                                            && isFileSaved) {
                                                        prepareShare(file.getAbsolutePath(), isFileSaved);
                                                    }
                                                }

                                            } else {
                                                if(playerController != null){
                                                    playerController.hideDownloadProgress();
                                                }
                                                if(file != null && file.exists()){
                                                    if(pendingAction.equals(getResources().getString(R.string.hoot_download))
                                                        || pendingAction.equals(getResources().getString(R.string.hoot_save_to_gallery))) {
                                                        boolean isFileSaved = saveToGallery(file.getAbsolutePath());
                                                        scanMediaFile(file.getAbsolutePath());
                                                        if(pendingAction.equals(getResources().getString(R.string.hoot_download))
                                                                && isFileSaved) {
                                                            prepareShare(file.getAbsolutePath(), isFileSaved);
                                                        }

                                                    }
                                                }
                                            }
                                            return true;
                                        }
                                    };
                                    // The part after "=" in the content type is appended to the
                                    // cdn_url resource. For example, "video=clips/42.mp4" yields
                                    // cdn_url + "/clips/42.mp4", so the content type must contain
                                    // "=".
                                    String pathSegment = thumbDTO.getContentType();
                                    String[] splitTag = pathSegment.split("=");
                                    String fileNameWithExt = context.getResources().getString(R.string.cdn_url)
                                            + "/" + splitTag[1];
                                    playerController.downloadVideo(fileNameWithExt,
                                            fileSize, callback, "" + thumbDTO.getExampleId(), trimVideo);
                                    // Reset so the next request defaults to the full video; the
                                    // return leaves the save to the download callback above.
                                    trimVideo = false;
                                    return;
                                }
                                //downloaded video
                                boolean isFileSaved = saveToGallery(videoFile.getAbsolutePath());
                                // The cached video is also inserted into the media store so it is
                                // listed with other videos.
                                scanMediaFile(videoFile.getAbsolutePath());
                                if(pendingAction.equals(getResources().getString(R.string.hoot_download))
                                        && isFileSaved) {
                                    prepareShare(videoFile.getAbsolutePath(), isFileSaved);
                                }
                            }
                            // Images are cached as id.png under HootImages; an existing file is
                            // saved at once, otherwise it is downloaded first.
                            if ("i".equalsIgnoreCase(mediaKind)) {

                                File imageFile = WelderexHelper.createVideoFile(getActivity().getApplicationContext(),"HootImages",
                                        thumbDTO.getExampleId().toString() + ".png");

                                if(imageFile != null && imageFile.exists()){
                                    boolean saveToGallerySuccess = saveToGallery(imageFile.getAbsolutePath());
                                    // Besides the file copy, the decoded bitmap is also inserted
                                    // into the media store.
                                    saveImageToGallery(imageFile.getAbsolutePath());
                                    if (pendingAction.equals(getResources().getString(R.string.hoot_download))
                                        && saveToGallerySuccess) {
                                        prepareShare(imageFile.getAbsolutePath(), saveToGallerySuccess);
                                    }
                                }
                                else{
                                    // showProgress builds a dialog only for a non-null context,
                                    // hence the null check before show.
                                    showProgress(getContext());
                                    if(progressDialog != null)
                                        progressDialog.show();

                                    FileDownloader downloader = new FileDownloader(database) {
                                        @Override
                                        public void onProgress(int progressMsg) {

                                        }

                                        @Override
                                        public void onTotalLength(int length) {

                                        }
                                    };
                                    final FileDownloader downloadTask = downloader;
                                    // The download runs on the shared thread pool and
                                    // onPostExecute runs on the main thread. The save is attempted
                                    // whatever the download returned, and saveToGallery's copy
                                    // result decides the toast.
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... voids) {
                                            String url = "https://cdn.app.example/" +
                                                    thumbDTO.getContentValue() + ".png";

                                            return downloadTask.download(url, imageFile);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            boolean saveToGallerySuccess = saveToGallery(imageFile.getAbsolutePath());
                                            saveImageToGallery(imageFile.getAbsolutePath());
                                            // Only a successful download continues to
                                            // prepareShare, whose shareContent dismisses the
                                            // progress dialog later; every other outcome dismisses
                                            // it here.
                                            if (pendingAction.equals(getResources().getString(R.string.hoot_download)) && saveToGallerySuccess ) {
                                                prepareShare(imageFile.getAbsolutePath(), saveToGallerySuccess);
                                            } else {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                            }


                                        }

                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }


                            }

                        }
                    }
                });


            }

            @Override
            public String getUrl() {

                return playerController.getLocalVideoPath();

            }


            @Override
            public String getDescription() {
                return mediaType;
            }

            @Override
            public String getTitle() {
                // Commas in the hashtags become spaces. With no post, the title is " via Welderex"
                // with a leading space.
                final String sharedTitle;
                if (thumbDTO != null) {
                    String exMsg = thumbDTO.getHashtags();
                    exMsg = exMsg.replaceAll(",", " ");
                    sharedTitle = exMsg + " via Welderex";
                } else {
                    sharedTitle = " via Welderex";
                }
                return sharedTitle;
            }

        };


        // Tell the player who takes care of media share requests
        playerController.setMediaDescriptor(shareSource);

    }

    /**
     * Decodes the file and inserts the bitmap into the media store with an empty title and
     * description; a file that fails to decode is skipped.
     */
    private void saveImageToGallery(String fileName) {

            final Bitmap b = MediaUtils
                    .decodeBitmapFile(fileName);
            if (b != null) {
                MediaUtils.insertImageToGallery(activity.getContentResolver(), b, "", "");
            }


    }

    /**
     * Copies into <external storage>/Welderex/Gallery, keeping the last path segment. For example
     * ".../HootVideos/42_dw.mp4" becomes "Welderex/Gallery/42_dw.mp4". The player progress is
     * hidden whatever the outcome.
     */
    private boolean saveToGallery(String srcFile) {


        // Only the last path segment is kept as the destination name.
        String[] tokens = srcFile.split("/");
        File destination = new File(Environment.getExternalStorageDirectory(), "Welderex" + File.separator + "Gallery");
        if (!destination.exists()) {
            destination.mkdirs();
        }

        File destinationFile = new File(destination, tokens[tokens.length - 1]);
        boolean success = WelderexHelper.copyFile(new File(srcFile), destinationFile);
        // Progress is hidden before the result is known, so both branches below run with it gone.
        if(playerController != null){
            playerController.hideDownloadProgress();
        }
        if (success) {
            // Only the save-to-gallery action shows a completion toast here; a download continues
            // to sharing instead.
            if (pendingAction.equals(PostDetailView.this.getResources().getString(R.string.hoot_save_to_gallery))) {
                AppUtils.showTimedToast(getActivity(), getResources().getString(R.string.download_complete), 5);
            }
            // Scan the file so it appears in the gallery
            if (context != null) {
                String destinationPath = destinationFile.getAbsolutePath();
                String[] mimeType = new String[1];
                if (destinationFile.getAbsolutePath().endsWith(".mp4")) {
                    mimeType[0] = "video/mp4";
                } else if (destinationPath.endsWith(".jpg") || destinationPath.endsWith(".jpeg")
                        || destinationPath.endsWith(".png") || destinationPath.endsWith(".webp")) {
                    mimeType[0] = "image/*";
                }
                // From KitKat on, MediaScannerConnection scans the one file; older releases are
                // sent a media-mounted broadcast for its file URI instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MediaScannerConnection.scanFile(context,
                            new String[]{destinationFile.getAbsolutePath()}, mimeType,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    AppLog.verbose("SAVED_TO_GALLERY", "file " + path
                                            + " was scanned seccessfully: " + uri);
                                }
                            });

                } else {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                            + destinationFile.getAbsolutePath())));
                }
            }
        } else {
            // A failed copy closes the detail after a 100 ms delay, posted to the calling thread's
            // looper, and shows an error toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCloseDetail();
                }
            },100);
            AppUtils.showTimedToast(getActivity(), getResources().getString(R.string.unable_to_download), 5);
        }

        return success;
    }

    /**
     * Joins the pending labels with " , ", so both missing gives "Read Storage , Write Storage",
     * and shows a non-cancelable dialog offering exit or grant.
     */
    private void showPermissionDialog() {
        String permission = "";
        for(int i = 0; i < pendingPermissionLabels.size(); i++){
            if("".equals(permission)){
                permission = pendingPermissionLabels.get(i);
            }else {
                permission = permission + " , " + pendingPermissionLabels.get(i);
            }

        }
        // The keyboard is hidden first if a view has focus, so it does not cover the dialog.
        View view = activity.getCurrentFocus();
        if (view != null) {
            WelderexHelper.hideKeyboard(view);
        }


        AlertDialog.Builder alertAndroidBuilder = new AlertDialog.Builder(activity,
                R.style.MyThemeDialog);


        alertAndroidBuilder.setMessage( getResources().getString(R.string.welderex_requires) + " " + permission + " " +
                getResources().getString(R.string.permissions_to_work_properly));
        alertAndroidBuilder.setCancelable(false);

        alertAndroidBuilder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit only dismisses; no permission request is made and the pending lists keep
                // their entries.
                if(permissionDialog != null){
                    permissionDialog.dismiss();
                }
            }
        });
        alertAndroidBuilder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(permissionDialog != null){
                    permissionDialog.dismiss();
                }
                // The pending lists are copied out and cleared before the request, so the next
                // check starts from empty lists.
                String[] permissions = pendingPermissions.toArray(new String[pendingPermissions.size()]);
                pendingPermissions.clear();
                pendingPermissionLabels.clear();

                // From Marshmallow on the activity's own requestPermissions is used; either way
                // the result carries permissionRequestCode for onPermissionResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(permissions, PostDetailView.this.permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, PostDetailView.this.permissionRequestCode);
                }
            }
        });

        // create alert dialog
        permissionDialog = alertAndroidBuilder.create();

        // show it
        permissionDialog.show();

    }

    /**
     * Returns true below Marshmallow. Otherwise it appends each missing storage permission and its
     * label to the pending lists as a side effect and returns false if any was missing.
     */
    private boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int readPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            boolean permissionsAvailable = true;
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                pendingPermissionLabels.add("Read Storage");
                permissionsAvailable = false;
            }
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                pendingPermissionLabels.add("Write Storage");
                permissionsAvailable = false;
            }

            return permissionsAvailable;
        }


    }

    /**
     * Entry for save and download: with permissions present it clicks the share button at once;
     * otherwise the dialog asks, and onPermissionResult clicks later.
     */
    private void ensurePermissionsThenAct(){

        if(!checkStoragePermissions()){
            showPermissionDialog();
        }else {
            triggerShareClick();
        }
    }

    /**
     * Removing before posting keeps at most one queued layoutUpdater run.
     */
    private void refreshDetailsLater() {
        rootView.removeCallbacks(layoutUpdater);
        rootView.post(layoutUpdater);
    }

    /**
     * Pairs with showDownloadingDialog; downloadingDialog must already be set.
     */
    private void dismissDownloadDialog(){
        downloadingDialog.dismiss();
    }

    /**
     * callOnClick runs whichever listener the share button holds: the placeholder toast until
     * setTitle installs the real one.
     */
    private void triggerShareClick(){
        shareButton.callOnClick();
    }

    /**
     * Opens another user's profile with the post's profile id, example id, image and user name as
     * extras.
     */
    private void openAuthorProfile(){
        Intent in = new Intent(activity, AnotherUserProfileViewActivity.class);
        in.putExtra("pId", thumbDTO.getProfileId());
        in.putExtra("eId", thumbDTO.getExampleId());
        in.putExtra("uImg", thumbDTO.getProfileImage());
        in.putExtra("uName", thumbDTO.getUserName());
        activity.startActivity(in);
    }

    /**
     * REORDER_TO_FRONT brings an existing profile screen forward rather than stacking a new one.
     */
    private void openMyProfile(){
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * A new non-cancelable LoadingDialog is created and shown for each merge download.
     */
    private void showDownloadingDialog(){
        downloadingDialog = new LoadingDialog(context);
        downloadingDialog.setCancelable(false);
        downloadingDialog.setMessage(
                context.getResources().getString(R.string.downloading_video_to_share)
        );

        downloadingDialog.show();
    }

    /**
     * Hidden when sound is enabled, when there is no post, or when the post is a reply (exampleId
     * differs from parentId). The count is threadCount minus one, so 4 shows 3 and null shows 0.
     */
    private void setupReactionButton(){
        final TextView reactionButton = (TextView) rootView.findViewById(R.id.btn_reaction);
        final TextView reactionCountView = (TextView)rootView.findViewById(R.id.btn_reaction_count);

        if(AppUtils.soundEnabled || thumbDTO == null
                || thumbDTO.getExampleId().intValue() != thumbDTO.getParentId().intValue()){
            reactionButton.setVisibility(View.GONE);
            reactionCountView.setVisibility(View.GONE);
        }else{
            reactionButton.setVisibility(View.VISIBLE);
            reactionCountView.setVisibility(View.VISIBLE);
            int reactCount = 0;
            if(thumbDTO.getThreadCount() != null){
                reactCount = thumbDTO.getThreadCount() - 1;
            }
            reactionCountView.setText("" + reactCount );
            reactionCountView.setTypeface(reactionCountView.getTypeface(), Typeface.BOLD);
            reactionButton.setOnClickListener(this);
        }

    }

    /**
     * After this the player is null, so the null-checked playback methods do nothing and
     * onDestroyView skips its destroy call.
     */
    private void clearMediaCallbacks(){

        shareSource = null;
        mediaType = null;
        playerController = null;
    }

    /**
     * Drops view references so they are not held after the view is destroyed.
     */
    private void clearViews(){

        shareButton = null;
        rootView = null;
        progressDialog = null;
        counterIndicator = null;
        statusView = null;
        likeCountView = null;
        authorInfoLayout = null;
        authorInfoContainer = null;
    }

    /**
     * Both the task and the container must be set for removal to happen.
     */
    private void cancelPendingHide() {
        if(pendingHideTask != null && authorInfoContainer != null){
            authorInfoContainer.removeCallbacks(pendingHideTask);
        }
    }

    /**
     * Calls onStart, detach and destroy in that order on the current player; it is used before
     * local cleanup after a delete.
     */
    private void releasePlayers() {
        playerController.onStart();
        playerController.detach();
        playerController.destroy();
    }

    /**
     * setFlags replaces rather than adds, so the intent ends with NEW_TASK, CLEAR_TASK and
     * CLEAR_TOP; the current activity is then finished with a push animation.
     */
    private void openCreatorScreen() {
        Intent linksIntent = new Intent(activity,
                CreatorActivity.class);

        linksIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        linksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        linksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(linksIntent);
        activity.finish();
        activity.overridePendingTransition(R.anim.push_up_in,
                R.anim.push_down_out);
    }

    /**
     * Shows a white filled heart with a count of "0", sets up the reaction button, and then hides
     * both like views again in event-applied mode.
     */
    private void setupLikeButton(){
        if(rootView != null){
            likeButton = (TextView) rootView.findViewById(R.id.myeffecto_action_btn);
            likeButton.setText(R.string.icon_heart_filled);
            likeButton.setVisibility(View.VISIBLE);
            likeButton.setTextColor(colors.getColor(likeButton.getContext(), R.color.white));
            // onClick reads the post id and the cid sent to the like widget from this tag.
            likeButton.setTag(new Object[]{thumbDTO.getExampleId(), thumbDTO.getParentId()});
            likeButton.setOnClickListener(this);

            likeCountView = (TextView)rootView.findViewById(R.id.myeffecto_total_clickcount);
            likeCountView.setText("0");

            likeCountView.setTypeface(likeCountView.getTypeface(), Typeface.BOLD);
            likeCountView.setVisibility(View.VISIBLE);
            setupReactionButton();
            int visibility = View.VISIBLE;
            if(eventAppliedMode){
                visibility = View.GONE;
            }

            likeButton.setVisibility(visibility);
            likeCountView.setVisibility(visibility);

        }
    }

    /**
     * Joins the non-empty parts with a blank line (two line separators). For example, English "A",
     * no Hindi, link L and tags T give "A", blank line, "L", blank line, "T". Placeholder titles
     * are skipped.
     */
    private String buildShareText(
            final String attachmentEn, final String attachmentHi, final String shareLink, final String hashTagText) {
        String newLine = System.getProperty("line.separator");
        newLine += newLine;
        String shareText = "";
        if(!TextUtils.isEmpty(attachmentEn) && isNotPlaceholderTitle(attachmentEn)){
            shareText += attachmentEn;
        }
        if(!TextUtils.isEmpty(attachmentHi) && isNotPlaceholderTitle(attachmentHi)){
            shareText += newLine + attachmentHi;
        }
        if(!TextUtils.isEmpty(shareLink)) {
            shareText += newLine + shareLink;
        }
        if(!TextUtils.isEmpty(hashTagText)){
            shareText += newLine + hashTagText;
        }

        return shareText;
    }

    private void onTemplateReady(final int received, final Context context) {

    }

    /**
     * A "success" status increments the shown count and also records the like through
     * IxnoRixClient. Any other status shows "already liked". The heart turns red and animates
     * in both cases, while network errors are ignored.
     */
    private void likePost(Context ctx, String eId, String cId){

        // The query carries cId as cid, eId as ceid and the user prefix as uid.
        String url = ctx.getString(R.string.myeffecto_url)+"/remoteClick?cid="+cId+"&eid=4&ceid="+eId+"&uid="+AppUtils.userPrefix+"&oldceid=0&oldeid=0";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            if (jObject.getString("status").equals("success")) {
                                // The shown count is parsed from its current text and increased by
                                // one; a non-numeric text throws and is caught below.
                                String currCount = likeCountView.getText().toString();
                                likeCountView.setText(String.format("%s", Integer.parseInt(currCount) + 1));
                                likeButton.setText(R.string.icon_heart_filled);

                                // The server-side like is recorded with thumbDTO's example id, not
                                // the eId argument.
                                new IxnoRixClient(CLASS_NAME){

                                    @Override
                                    protected void showLoading() {

                                    }

                                    @Override
                                    protected void hideLoading() {

                                    }

                                    @Override
                                    public void onDataLoaded(Object data) {
                                        ApiResponse apiResponse = (ApiResponse) data;
                                        if(apiResponse.getSuccess()){
                                            AppLog.verbose("DEBUG", "Post successfully liked");
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        AppLog.verbose("DEBUG", "Failed to like post");
                                    }
                                }.sendLike(thumbDTO.getExampleId().toString(), true);

                            } else {
                                Toast.makeText(getContext(),"Post already liked", Toast.LENGTH_LONG).show();
                            }
                            likeButton.setTextColor(colors.getColor(likeButton.getContext(), R.color.welderex_red));
                            Animation zoomOut = AnimationUtils.loadAnimation(likeButton.getContext(), R.anim.zoom_out);
                            likeButton.startAnimation(zoomOut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Tagged with CLASS_NAME so onDetachView can cancel it.
        Application.addRequestWithTag(request, CLASS_NAME);
    }

    /**
     * Disables the tapped view, shows progress and pauses playback, then sends the delete request.
     * On success it releases the player and starts CacheContentTask to purge local copies; on
     * error it dismisses progress and shows a toast.
     */
    private void deletePost(final View view){

        final Context ctx = getContext();
        final String url = "https://app.example/posting/rePost.jsp?action=delete&exId="+thumbDTO.getExampleId()+"&client=Android&uId="+AppUtils.userPrefix;
        view.setEnabled(false);
        showProgress(ctx);
        if(progressDialog != null)
        progressDialog.show();
        playerController.pause();
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        releasePlayers();
                        Context delCtxt = ctx;
                        // If the captured context is null, the progress dialog's context is used
                        // instead; if that is also null, cleanup is skipped.
                        if(ctx == null){
                            if(progressDialog != null){
                                delCtxt = progressDialog.getContext();
                                if(delCtxt == null){
                                    return;
                                }
                            }
                        }
                        String cdnUrl = delCtxt.getResources().getString(R.string.cdn_url);
                        new CacheContentTask(selfRef, cdnUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delCtxt);


                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    AppUtils.showLongToast("Unable to delete, please try again later", activity);
            }
        });
        Application.addRequestWithTag(request, CLASS_NAME);
    }

    /**
     * "content" posts to api/ixnorix/report with exId. "user" posts to api/profileapi/report
     * with concernUser. Any other subject leaves the path at /api. The same fields go both in the
     * query string and in getParams.
     */
    private void sendReport(View target, String reportSubject, String reportDesc,
                            String reportType, String uId) {

        Uri.Builder builder = new Uri.Builder();
        // Starts at the api path; a subject other than content or user adds no further path
        // segments.
        builder.scheme("https").authority("app.example").appendPath("api");
                        if(reportSubject.equals("content")){
                            builder.appendPath("ixnorix").appendPath("report");
                        } else if (reportSubject.equals("user")){
                            builder.appendPath("profileapi").appendPath("report");
                        }
        builder.appendQueryParameter("client",  "Android")
                .appendQueryParameter("uId", AppUtils.userPrefix);
        if(reportSubject.equalsIgnoreCase("content")){
            builder.appendQueryParameter("exId", thumbDTO.getExampleId() + "");
        }
        if(reportSubject.equalsIgnoreCase("user")){
            builder.appendQueryParameter("concernUser",  uId);
        }
        builder.appendQueryParameter("message", reportDesc)
                .appendQueryParameter("reportType", reportType);
        final Uri url = builder.build();

        // The send button is disabled and playback paused while the report is in flight.
        target.setEnabled(false);
        showProgress(getContext());
        if(progressDialog != null){
            progressDialog.show();
        }

        playerController.pause();

        StringRequest request = new StringRequest(Request.Method.POST, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            // Dismissing or cancelling the result dialog both close the detail
                            // through onCloseDetail.
                            Dialog dialog = new Dialog(target.getContext(), R.style.AppTheme_FullScreen_White_Dialog);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);
                            dialog.setContentView(R.layout.dialogbox_interface);
                            dialog.setOnDismissListener(dialogInterface -> onCloseDetail());
                            dialog.setOnCancelListener(dialogInterface -> onCloseDetail());

                            // A success response shows the server's msg text; anything else shows
                            // the generic retry message.
                            if(jResponse.getBoolean("success")){
                                TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
                                title.setText(jResponse.getString("msg"));
                            } else {
                                TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
                                title.setText(
                                        getResources()
                                                .getString(R.string.something_went_wrong_please_try_again_later));
                            }
                            // The dialog only needs OK here, so cancel is hidden.
                            dialog.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
                            dialog.findViewById(R.id.dialog_ok).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
                            );

                            dialog.show();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                onCloseDetail();
                AppUtils.showLongToast("Unable to report, please try again later", activity);
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("client", "Android");
                params.put("uId", AppUtils.userPrefix);
                if(reportSubject.equalsIgnoreCase("content")){
                    params.put("exId", "" + thumbDTO.getExampleId());
                }
                if(reportSubject.equalsIgnoreCase("user")){
                    params.put("concernUser",  uId);
                }
                params.put("message", reportDesc);
                params.put("reportType", reportType);

                return params;
            }
        };

        Application.addRequestWithTag(request, CLASS_NAME);

    }

    @Override
    public void onClick(View view) {

        // Like reads [postId, cid] from the tag set in setupLikeButton. The reaction button acts
        // only when the host is a FeedReactionsActivity; otherwise the click falls through with no
        // action.
        int itemId = view.getId();
        if (itemId == R.id.myeffecto_action_btn) {
            Object[] tags = (Object[]) view.getTag();
            likePost(view.getContext(), "" + tags[0], "" + tags[1]);
        } else if (itemId == R.id.action_back || itemId == R.id.button_goback_to_notification || itemId == R.id.feedThread_back) {
            activity.onBackPressed();

        } else if (itemId == R.id.button_more) {
            showOptionsMenu(activity);

        }
        else if (itemId == R.id.button_reply) {
            // Starts a reply to the thread identified by the reaction key and parent id.
            activity.startReply(thumbDTO.getReactionKey(), thumbDTO.getParentId(),false);
        }
        else if (itemId == R.id.btn_reaction && activity instanceof FeedReactionsActivity) {
            ((FeedReactionsActivity) activity).showParticipants();
        }
        else if (itemId == R.id.ivTemplatePic) {
            // Template taps need an event id, parsed as a long; the loaded event and the post are
            // passed to TemplateContributorsActivity.
            if(TextUtils.isEmpty(thumbDTO.getEventId())){
                return;
            }
            EventApi eventApi = new EventApi(CLASS_NAME) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object data) {
                    EventsDataDTO responseData = (EventsDataDTO) data;
                    if (responseData != null) {
                        Intent in = new Intent(getActivity(), TemplateContributorsActivity.class);
                        in.putExtra("eventDetailsDTO", responseData);
                        in.putExtra("thumbDTO", thumbDTO);
                        activity.startActivity(in);
                    }
                }

                @Override
                public void onError() {

                }
            };

            eventApi.getEventData(Long.parseLong(thumbDTO.getEventId()));
        }
        else if (itemId == R.id.text_template_hashtag) {
            if(TextUtils.isEmpty(thumbDTO.getEventId())){
                return;
            }
            EventApi eventApi = new EventApi(CLASS_NAME) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object data) {
                    EventsDataDTO responseData = (EventsDataDTO)data;
                    if(responseData != null){
                        Intent in = new Intent(getActivity(), TemplateContributorsActivity.class);
                        in.putExtra("eventDetailsDTO",responseData);
                        in.putExtra("thumbDTO",thumbDTO);
                        activity.startActivity(in);
                    }

                }

                @Override
                public void onError() {

                }
            };

            eventApi.getEventData(Long.parseLong(thumbDTO.getEventId()));
        }
        else if (itemId == R.id.ivAuthorPic) {
            // Compares the stored profile name with the post's user name after trimming: a match
            // opens the user's own profile, otherwise the author's. With no stored settings
            // nothing happens.
            String setting = WelderexHelper.getPrefString("Settings", "SettingDTO", activity);
            if(setting != null && !setting.equals("")){
                SettingDTO settingDTO = new Gson().fromJson(setting,SettingDTO.class);
                if(settingDTO != null){
                    if(!settingDTO.getProfileName().trim().equals(thumbDTO.getUserName().trim())){
                        openAuthorProfile();
                    }else{
                        openMyProfile();
                    }
                }
            }

        }
        else if (itemId == R.id.action_right) {
            // Opens the creator screen and finishes this activity.
            openCreatorScreen();
        }
    }

    /**
     * Despite its name, it only registers the click listener that routes avatar taps to onClick.
     */
    private void attachPlaceholder(SimpleDraweeView view) {
        view.setOnClickListener(this);
    }

    /**
     * Text-only share: pauses playback, builds the heading and subject, creates a short dynamic
     * link, and shares the link text through the normal or Twitter path.
     */
    private void shareMedia(File shareFile, String title) {

        finishMediaAction();
        String heading = thumbDTO.getUserName() + " on Welderex";
        WelderexHelper.identity(heading);
        String contentType = thumbDTO.getContentType() != null && thumbDTO.getContentType().startsWith("video") ? "short video" : "image";
        String subject = thumbDTO.getUserName() + "'s " + " " +
                contentType + " on Welderex.";
        // Hashtags replace the default subject when they are non-empty: commas become spaces and
        // the app's own tag is removed, so "#cats,#dogs" becomes "#cats #dogs".
        if (thumbDTO.getHashtags() != null && !thumbDTO.getHashtags().trim().equals("")) {
            String exMsg = thumbDTO.getHashtags();
            exMsg = exMsg.replaceAll(",", " ");
            exMsg = exMsg.replaceAll("#welderex", "");
            if (!exMsg.trim().equals("")) {
                subject = exMsg.trim();
            }
        }
        WelderexHelper.identity (subject);
        // The current thumbSize goes into the preview image URL, and the reset below limits a
        // custom size to this share.
        String imageUrl = "https://cdn.app.example/"
                + thumbDTO.getContentValue() + ".png?s="+thumbSize;
        setThumbSize(200);

        String linkId = "" + thumbDTO.getExampleId();
        // Event details page
        Uri.Builder builder = new Uri.Builder();
        // The deep link carries the encrypted post id under appcontent; the dynamic link adds
        // Android and iOS parameters and social preview tags.
        builder.scheme("https")
                .authority("app.example")
                .appendPath("appcontent")
                .appendPath(AesCipher.encrypt(linkId));
        com.google.firebase.dynamiclinks.DynamicLink.Builder shareLinkBuilder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink();
        shareLinkBuilder.setLink(builder.build());
        shareLinkBuilder.setDomainUriPrefix("https://links.app.example");
        com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder androidBuilder = new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder(getContext().getApplicationContext().getPackageName());
        androidBuilder.setMinimumVersion(596);
        shareLinkBuilder.setAndroidParameters(androidBuilder.build());

        com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder iosBuilder = new com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID");
        iosBuilder.setAppStoreId("APP_STORE_ID");
        shareLinkBuilder.setIosParameters(iosBuilder.build());

        com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder tagBuilder = new com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder();
        tagBuilder.setTitle(heading);
        tagBuilder.setImageUrl(Uri.parse(imageUrl));
        tagBuilder.setDescription(subject);

        shareLinkBuilder.setSocialMetaTagParameters(tagBuilder.build());

        Task<com.google.firebase.dynamiclinks.ShortDynamicLink> shortdynamicLink = shareLinkBuilder.buildShortDynamicLink();
        shortdynamicLink.addOnSuccessListener(new OnSuccessListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
            @Override
            public void onSuccess(com.google.firebase.dynamiclinks.ShortDynamicLink shortDynamicLink) {
                // The preview link goes into shareUri and the short link into postUri; the short
                // link is what the shared text contains.
                shareUri = shortDynamicLink.getPreviewLink();
                postUri = shortDynamicLink.getShortLink();

                String attachmentEn = "";
                String attachmentHi = "";
                String hashtagText = thumbDTO.getHashtags();
                String dataIn = thumbDTO.getAttachmentData();

                // Optional attachment JSON supplies English and Hindi titles; unparsable JSON
                // leaves both empty.
                if(!TextUtils.isEmpty(dataIn)){
                    JSONObject urlAndTitle;
                    try {
                        urlAndTitle = new JSONObject(dataIn);
                        if(urlAndTitle.has("attachmentUrlTitle")){
                            attachmentEn = urlAndTitle.getString("attachmentUrlTitle");

                        }
                        if(urlAndTitle.has("attachmentUrlTitleHindi")){
                            attachmentHi = urlAndTitle.getString("attachmentUrlTitleHindi");

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String shareUrl = postUri.toString();
                String tags = trimHashtags(hashtagText);
                String shareText = buildShareText(attachmentEn, attachmentHi, shareUrl, tags);
                AppLog.verbose("SHARED_CONTENT_TEXT", shareText);
                if(linkType.equals("LINK_TYPE_NORMAL")){
                    // For one specific user prefix, a localized extra message is appended to the
                    // text.
                    if ("643".equals(AppUtils.userPrefix)) {
                        shareText += "\n\n" + getResources().getString(R.string.vaastav_message);
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    sendIntent.setType("text/plain");
                    activity.startActivity(sendIntent);
                }else if(linkType.equals("LINK_TYPE_TWITTER")){
                    // Looks for an installed activity whose package starts with
                    // com.twitter.android and targets the first match directly.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    sendIntent.setType("text/plain");
                    PackageManager pm = activity.getPackageManager();
                    boolean twitterInstalled = false;
                    final List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (final ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                            sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            twitterInstalled = true;
                            break;
                        }
                    }

                    if(twitterInstalled){
                        activity.startActivity(sendIntent);
                    }else{
                        // Without that app, the web tweet intent is opened with the URL-encoded
                        // short link and a toast says the app is missing.
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.setAction(Intent.ACTION_VIEW);
                        try {
                            String shareTextUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(postUri.toString(), "UTF-8");

                            intent.setData(Uri.parse(shareTextUrl));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        activity.startActivity(intent);
                        Toast.makeText(activity, "Twitter app isn't found", Toast.LENGTH_LONG).show();
                    }
                    setLinkType("LINK_TYPE_NORMAL");
                }
                // Counted after every successful link build, whichever link type was used.
                incrementShareCount();
            }
        });

        // On link failure the error is only printed and nothing is shared.
        shortdynamicLink.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Prepares a file share. A top-level post (parentId equals exampleId) shares without the link
     * flag; a reply first loads its parent and uses the parent's share-link setting, falling back
     * to false on null or error.
     */
    private void prepareShare(final String path, final boolean hasFile) {
        String heading = thumbDTO.getUserName() + " on Welderex";
        WelderexHelper.identity(heading);

        final String contentType = thumbDTO.getContentType() != null && thumbDTO.getContentType().startsWith("video") ? "short video" : "image";
        String subject = thumbDTO.getUserName() + "'s " + " " +
                contentType + " on Welderex.";
        if (thumbDTO.getHashtags() != null && !thumbDTO.getHashtags().trim().equals("")) {
            String exMsg = thumbDTO.getHashtags();
            exMsg = exMsg.replaceAll(",", " ");
            exMsg = exMsg.replaceAll("#welderex", "");
            if (!exMsg.trim().equals("")) {
                subject = exMsg.trim();
            }
        }
        WelderexHelper.identity (subject);
        WelderexHelper.identity (subject);
        // The preview image is fixed at size 200 here, unlike shareMedia, which uses thumbSize.
        final String imageUrl = "https://cdn.app.example/"
                + thumbDTO.getContentValue() + ".png?s=200";

        final String finSubject = subject, finHeading = heading;
        IxnoRixClient apiClient = new IxnoRixClient(CLASS_NAME) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object data) {
                ThumbnailItem shareItem = (ThumbnailItem) data;
                if(shareItem != null){
                    if(shareItem.isShareLinkEnabled()){
                        PostDetailView.this.shareContent(path, hasFile, finHeading, finSubject, imageUrl, thumbDTO, true);
                    }else{
                        PostDetailView.this.shareContent(path, hasFile, finHeading, finSubject, imageUrl, thumbDTO, false);
                    }
                }else{
                    PostDetailView.this.shareContent(path, hasFile, finHeading, finSubject, imageUrl, thumbDTO, false);
                }
            }

            @Override
            public void onError() {
                PostDetailView.this.shareContent(path, hasFile, finHeading, finSubject, imageUrl, thumbDTO, false);
            }
        };

        if(thumbDTO.getParentId().intValue() == thumbDTO.getExampleId().intValue()){
            shareContent(path, hasFile, finHeading, finSubject, imageUrl, thumbDTO, false);
        }else{
            apiClient.loadSinglePost(Integer.toString(thumbDTO.getParentId().intValue()));
        }

    }

    /**
     * Builds the dynamic link for shareItem's id, then opens ShareActivity with the media type and
     * path. Link and message extras are added when the post or the passed flag enables link
     * sharing.
     */
    private void shareContent(final String path, final boolean hasFile,
                              final String heading, final String subject, final String imageUrl,
                              ThumbnailItem shareItem, final boolean shareLink) {
        Uri.Builder builder = new Uri.Builder();

        String linkId = "" + shareItem.getExampleId();
        // Event details page
        builder.scheme("https")
                .authority("app.example")
                .appendPath("appcontent")
                .appendPath(AesCipher.encrypt(linkId));
        com.google.firebase.dynamiclinks.DynamicLink.Builder shareLinkBuilder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink();

        shareLinkBuilder.setLink(builder.build());
        shareLinkBuilder.setDomainUriPrefix("https://links.app.example");
        com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder androidBuilder = new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder(getContext().getApplicationContext().getPackageName());
        androidBuilder.setMinimumVersion(596);
        shareLinkBuilder.setAndroidParameters(androidBuilder.build());

        com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder iosBuilder = new com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID");
        iosBuilder.setAppStoreId("APP_STORE_ID");
        shareLinkBuilder.setIosParameters(iosBuilder.build());

        com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder tagBuilder = new com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder();
        tagBuilder.setTitle(heading);
        tagBuilder.setImageUrl(Uri.parse(imageUrl));
        tagBuilder.setDescription(subject);

        shareLinkBuilder.setSocialMetaTagParameters(tagBuilder.build());

        Task<com.google.firebase.dynamiclinks.ShortDynamicLink> shortdynamicLink = shareLinkBuilder.buildShortDynamicLink();
        shortdynamicLink.addOnSuccessListener(new OnSuccessListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
            @Override
            public void onSuccess(com.google.firebase.dynamiclinks.ShortDynamicLink shortDynamicLink) {
            shareUri = shortDynamicLink.getPreviewLink();
            postUri = shortDynamicLink.getShortLink();

                String attachmentEn = "";
                String attachmentHi = "";
                String hashtagText = thumbDTO.getHashtags();
                String dataIn = thumbDTO.getAttachmentData();
                String newLine = System.getProperty("line.separator");
                newLine += newLine;

                if(!TextUtils.isEmpty(dataIn)){
                    JSONObject urlAndTitle;
                    try {
                        urlAndTitle = new JSONObject(dataIn);
                        if(urlAndTitle.has("attachmentUrlTitle")){
                            attachmentEn = urlAndTitle.getString("attachmentUrlTitle");

                        }
                        if(urlAndTitle.has("attachmentUrlTitleHindi")){
                            attachmentHi = urlAndTitle.getString("attachmentUrlTitleHindi");

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String shareUrl = postUri.toString();
                String tags = trimHashtags(hashtagText);
            String shareText = buildShareText(attachmentEn, attachmentHi, shareUrl, tags);
            AppLog.verbose("SHARED_CONTENT_TEXT", shareText);
            // Without a local path no activity is opened, but the progress dialog is still
            // dismissed.
            if (path!= null && !path.isEmpty() ) {

                    Intent shareIntent = new Intent(activity, ShareActivity.class);
                    shareIntent.putExtra("MEDIA_TYPE", shareSource.getDescription());
                    shareIntent.putExtra("MEDIA_PATH", path);
                    if(thumbDTO.isShareLinkEnabled() || shareLink){
                        shareIntent.putExtra("MEDIA_LINK", postUri.toString());
                        shareIntent.putExtra("MEDIA_MESSAGE", shareText);
                    }
                    activity.startActivity(shareIntent);
                    incrementShareCount();

            }
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            }
        });
        shortdynamicLink.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            // If the link cannot be built, the file is still shared, without link or message
            // extras.
            if (path!= null && !path.isEmpty() ) {

                Intent shareIntent = new Intent(activity, ShareActivity.class);
                shareIntent.putExtra("MEDIA_TYPE", shareSource.getDescription());
                shareIntent.putExtra("MEDIA_PATH", path);
                activity.startActivity(shareIntent);
                incrementShareCount();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
                e.printStackTrace();
            }
        });
    }


    /**
     * Shows a toast and returns false when offline.
     */
    private boolean checkNetwork(Context ctx) {
        if (!AppUtils.isNetworkAvailable(ctx)) {
            AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), ctx);
            return false;
        }
        return true;
    }

    /**
     * Converts dp to pixels with the display's metrics, truncating; 24 dp at density 2.0 gives 48
     * px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Circular avatar cropped to fill, with the cached placeholder stretched to fit while loading.
     */
    private GenericDraweeHierarchy buildImageHierarchy(Context context) {
        RoundingParams rounding = new RoundingParams();
        rounding.setRoundAsCircle(true);

        if(placeholderDrawable == null) {
            placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.bgblank3);
        }
        Drawable imagePlaceholder = placeholderDrawable;
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(context.getResources());
        hierarchyBuilder.setRoundingParams(rounding);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        hierarchyBuilder.setPlaceholderImage(imagePlaceholder, ScalingUtils.ScaleType.FIT_XY);
        return hierarchyBuilder.build();
    }

    /**
     * Inserts a readable file into the media store as a video; missing or unreadable files are
     * skipped.
     */
    private void scanMediaFile(String path) {


        File file = new File(path);
        if(file.exists() && file.canRead()){
            MediaUtils.insertVideoToGallery(activity.getContentResolver(), file, "", "");
        }

    }

    /**
     * Turns commas into spaces and cuts the text to at most 140 characters; a 150-character tag
     * string keeps its first 140. If the helper rejects the result, it is cut back to the last
     * "#". Null or empty input is returned unchanged.
     */
    private String trimHashtags(String hashtagText) {
        String tagsTrimmed = hashtagText;
        if (!TextUtils.isEmpty(hashtagText)) {

            tagsTrimmed = hashtagText.replaceAll(",", " ");
            int endIndex = (tagsTrimmed.length() > 140) ? 140 : tagsTrimmed.length();
            tagsTrimmed = tagsTrimmed.substring(0, endIndex);
            if (!WelderexHelper.isPlainOrUnicodeText(tagsTrimmed)) {
                tagsTrimmed = tagsTrimmed.substring(0, tagsTrimmed.lastIndexOf("#"));
            }
        }
        return tagsTrimmed;
    }

    /**
     * Reads saved settings off the main thread and hands the result to onTemplateReady.
     */
    private void loadSettings(Context ctx) {
        LoadSettingTask task = new LoadSettingTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ctx);
    }

    /**
     * Holds the presenter weakly so a pending task does not keep it alive; a collected presenter
     * or missing settings end the task quietly.
     */
    private static class LoadSettingTask extends AsyncTask<Context,Void,SettingDTO>{

        private WeakReference<PostDetailView> presenterRef;

        LoadSettingTask(PostDetailView presenter){
            presenterRef = new WeakReference<>(presenter);
        }
        @Override
        protected SettingDTO doInBackground(Context... contexts) {
            PostDetailView presenter = presenterRef.get();
            if(presenter == null){
                return null;
            }
            SettingDTO settingDTO = null;
            String setting = WelderexHelper.getPrefString("Settings", "SettingDTO", contexts[0]);
            if(setting != null && !setting.equals("")){
                settingDTO = new Gson().fromJson(setting,SettingDTO.class);
            }
            return settingDTO;
        }

        @Override
        protected void onPostExecute(SettingDTO settingDTO) {
            PostDetailView presenter = presenterRef.get();
            if(presenter == null || settingDTO == null){
                return;
            }
            presenter.onTemplateReady(
               settingDTO.getEffectoID(), presenter.context);
        }
    }

    /**
     * Builds but does not show the spinner; callers call show. A null context leaves the previous
     * dialog in place.
     */
    private void showProgress(Context ctx){
        if(ctx != null) {
            progressDialog = new ProgressDialog(ctx, R.style.MyProgressDialog);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
        }
    }


    /**
     * Static setter for the language shared by every instance; it returns its argument.
     */
    static String setLanguage(String language) {
        PostDetailView.language = language;
        return language;
    }

    /**
     * Case-insensitive check against the editor's default story title, so untouched titles are
     * left out of shared text.
     */
    private boolean isNotPlaceholderTitle(final String data){
        return !data.equalsIgnoreCase("Tap and edit story title");
    }

    /**
     * Local cleanup after a server delete: it evicts cached images, deletes cached media files and
     * updates the feed cache and database on a background thread, then updates the UI in
     * onPostExecute.
     */
    private static class CacheContentTask extends AsyncTask<Context,Void,Void>{

        private WeakReference<PostDetailView> presenterRef;
        private String baseUrl;
        CacheContentTask(PostDetailView presenter, String url){
            presenterRef = new WeakReference<>(presenter);
            baseUrl = url;
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            PostDetailView presenter = presenterRef.get();
            if(presenter == null){
                return null;
            }
            try {
                WelderexDatabaseHelper databaseHelper = Application.getDatabase();

                WelderexHelper.evictCachedImage(contexts[0], baseUrl + "/" + presenter.thumbDTO.getExampleId());

                WelderexHelper.evictCachedImage(contexts[0], "https://app.example/img/" + presenter.thumbDTO.getContentValue() + ".png?s=10");
                // Videos have a video_cache entry and HootVideos/id.mp4 removed; other posts have
                // HootImages/id.png removed.
                if (presenter.thumbDTO.getContentType() != null && presenter.thumbDTO.getContentType().startsWith("video")) {
                    WelderexHelper.deleteFileOrDir(contexts[0],
                            contexts[0].getExternalFilesDir("video_cache").getAbsolutePath() + "/" +
                                    presenter.thumbDTO.getExampleId());
                    WelderexHelper.deleteFileOrDir(contexts[0],
                            contexts[0].getExternalFilesDir("HootVideos").getAbsolutePath() + "/" +
                                    presenter.thumbDTO.getExampleId() + ".mp4");
                } else {

                    WelderexHelper.deleteFileOrDir(contexts[0],
                            contexts[0].getExternalFilesDir("HootImages").getAbsolutePath() + "/" +
                                    presenter.thumbDTO.getExampleId() + ".png");
                }
                Application.updateFeedItem(presenter.thumbDTO.getExampleId().intValue(), null);
                // Deleting a root post removes the whole thread's content and its thread row.
                if (presenter.thumbDTO.getExampleId().intValue() == presenter.thumbDTO.getParentId().intValue()) {
                    databaseHelper.deleteWhere("ThreadsContent", "ParentId", presenter.thumbDTO.getParentId() + "");
                    databaseHelper.deleteWhere("Threads", "ExampleId", presenter.thumbDTO.getExampleId() + "");

                } else {
                    // Deleting a reply removes its content row, then drops its id key from the
                    // parent's thread JSON and writes the JSON back to the database and the feed
                    // cache.
                    databaseHelper.deleteWhere("ThreadsContent", "ExampleId", presenter.thumbDTO.getExampleId() + "");
                    String object = databaseHelper.getThreadInfo("Threads", presenter.thumbDTO.getParentId().intValue());

                    if (object != null) {
                        try {
                            com.google.gson.JsonObject jobj = WelderexHelper.parseJsonObject(object);

                            String idStr = String.valueOf(presenter.thumbDTO.getExampleId());
                            if (jobj.has(idStr) && !jobj.get(idStr).isJsonNull()) {
                                jobj.remove(idStr);
                                databaseHelper.updateThreadInfo("Threads",
                                        presenter.thumbDTO.getParentId().intValue(), jobj.toString());
                                Application.updateFeedItem(presenter.thumbDTO.getParentId().intValue(), jobj.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            PostDetailView presenter = presenterRef.get();
            if(presenter == null){
                return;
            }
            if(presenter.progressDialog != null)
                presenter.progressDialog.dismiss();
            presenter.finishMediaAction();
            // A root delete leaves the screen; a reply delete asks the host, which must be a
            // FeedReactionsActivity, to remove that reaction.
            if (presenter.thumbDTO.getExampleId().intValue() == presenter.thumbDTO.getParentId().intValue()) {
                AppUtils.setVolumeState(true, presenter.thumbDTO.getExampleId(), presenter.thumbDTO.getFeedSource());
                presenter.getActivity().onBackPressed();
            } else {
                ((FeedReactionsActivity) presenter.getActivity()).removeReaction(presenter.thumbDTO.getExampleId().intValue(),
                        presenter.thumbDTO.getParentId().intValue());
                AppUtils.setVolumeState(true, presenter.thumbDTO.getExampleId(), presenter.thumbDTO.getFeedSource());
            }
            Application.isLowMemory = true;


        }
    }

    /**
     * Clears the unseen marker for the post's parent id off the main thread; errors, including a
     * missing post, are printed and ignored.
     */
    private static class MarkReadTask extends AsyncTask<Void,Void,Void>{

        private WeakReference<PostDetailView> presenterRef;
        MarkReadTask(PostDetailView nav){
            presenterRef = new WeakReference<>(nav);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            PostDetailView presenter = presenterRef.get();
            if(presenter == null)
                return null;

            try {
                WelderexHelper.removeUnseenCall(presenter.activity, String.valueOf(presenter.thumbDTO.getParentId()));
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Yes deletes only when a network is available, otherwise it shows a toast; either way the
     * dialog is cancelled.
     */
    private void confirmDelete(Context context){

        if(context != null){
            final Dialog dialog = new Dialog(context, R.style.BlackDialog);

            dialog.setContentView(R.layout.dialogbox_interface);
            TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
            title.setText(getResources().getString(R.string.are_you_sure_you_want_to_delete));

            Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
            cancelButton.setText(getResources().getString(R.string.no));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });


            Button okButton = (Button) dialog.findViewById(R.id.dialog_ok);
            okButton.setText(getResources().getString(R.string.yes));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (AppUtils.isNetworkAvailable(activity)) {
                        deletePost(view);
                    }else {
                        AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), activity);
                    }

                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    /**
     * The back button is found in the given page, while more and notification-back come from
     * rootView, so rootView must already be set.
     */
    private void bindDetailViews(View page){
        Context activeCtx = page.getContext();

        // Remove any pending hide task for the author info layer
        cancelPendingHide();

        this.loadSettings(activeCtx);

        final TextView itemBack = (TextView) page.findViewById(R.id.feedThread_back);
        itemBack.setOnClickListener(this);

        final TextView itemMore = (TextView) rootView.findViewById(R.id.button_more);
        itemMore.setTextSize(15f);
        itemMore.setShadowLayer(3f, 0f, 0f, Color.parseColor("#9a9a9a"));
        itemMore.setOnClickListener(this);
        itemMore.setVisibility(View.VISIBLE);

        final TextView itemFinish = (TextView) rootView.findViewById(R.id.button_goback_to_notification);
        // The notification-back button is shown and wired only when setShowNotificationBack(true)
        // was called.
        if(showNotificationBack){
            itemFinish.setVisibility(View.VISIBLE);
            itemFinish.setOnClickListener(this);
        }else{
            itemFinish.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the share button's space in the layout while hiding it.
        shareButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A null post opens the creator screen instead. Otherwise it binds the author layout and share
     * button, then calls initShareListener and setupLikeButton, which both need the post stored
     * first.
     */
    private void bindData(ThumbnailItem post){

        if(post == null){
            openCreatorScreen();
            return;
        }

        this.thumbDTO = post;

        authorInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_authorInfo);

        // Lifts the author block above the navigation bar when a height is known.
        if(AppUtils.navigationBarHeightPx > 0 ) {

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) authorInfoLayout.getLayoutParams();
            // The bottom margin equals navigationBarHeightPx in pixels.
            layoutParams.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
            authorInfoLayout.setLayoutParams(layoutParams);
        }

        com.welderex.utils.media.MediaUtils.setMaxBrightness(activity, 100);

        setStatusVisible(false);

        // Image posts with content type "t" get 50 px of top and bottom padding.
        if(!isVideo && "t".equals(post.getContentType())){
            final RelativeLayout container =
                    (RelativeLayout) rootView.findViewById(R.id.rlthumbnail_handler);
            container.setPadding(0, 50, 0,50);
        }
        shareButton = (Button) authorInfoLayout.findViewById(R.id.button_share);
        // Placeholder listener: until setTitle installs the real one, a tap only asks the user to
        // wait.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.showLongToast("Please wait while file is loading and try again later", view.getContext().getApplicationContext());
            }
        });
        initShareListener();
        setupLikeButton();
    }

    /**
     * Shown through the platform fragment manager with the post id and current hashtags.
     */
    private void showEditHashtags(Integer id, String existingHashtag){
        HashtagEditDialogFragment hashtagDialog = HashtagEditDialogFragment.newInstance(id, existingHashtag);
        hashtagDialog.show(getActivity().getFragmentManager(), "EDIT_HASHTAGS_FRAGMENT");
    }

    /**
     * Builds one of three menus: one specific post id gets save and edit; the owner (user prefix
     * equals profile id) gets save, edit and optionally delete; everyone else gets save, report
     * content and report user.
     */
    private void showOptionsMenu(final Context ctx){
        try {
            Dialog dialog = new Dialog(ctx, R.style.AppTheme_FullScreen_White_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.alert_dialog_list);
            dialog.setOnCancelListener(dialogInterface -> onCloseDetail());
            if(thumbDTO != null && thumbDTO.getExampleId() == 5674){
                final CharSequence[] items = {
                        getResources().getString(R.string.hoot_save_to_gallery),
                        getResources().getString(R.string.hoot_edit_hashtags)
                };
                ListView modeList = (ListView) dialog.findViewById(R.id.listView);
                ArrayAdapter<CharSequence> modeAdapter = new ArrayAdapter<CharSequence>(ctx, R.layout.simple_text_view, items);
                modeList.setAdapter(modeAdapter);
                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        switch (position) {
                            case 0:
                                // Save needs a bound share button, since the save flow ends by
                                // clicking it.
                                if(shareButton != null) {
                                    dialog.dismiss();
                                    pendingAction = PostDetailView.this.getResources().getString(R.string.hoot_save_to_gallery);
                                    trimVideo = false;
                                    ensurePermissionsThenAct();
                                }
                                break;
                            case 1:
                                showEditHashtags(thumbDTO.getExampleId(), thumbDTO.getHashtags());
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            } else if(AppUtils.userPrefix.equals(thumbDTO.getProfileId().toString())) {
                CharSequence[] items;
                if(showDeleteOption) {
                    items = new CharSequence[]{
                            getResources().getString(R.string.hoot_save_to_gallery),
                            getResources().getString(R.string.hoot_edit_hashtags),
                            getResources().getString(R.string.hoot_delete)
                    };
                } else {
                    items = new CharSequence[]{
                            getResources().getString(R.string.hoot_save_to_gallery),
                            getResources().getString(R.string.hoot_edit_hashtags)
                    };
                }

                ListView modeList = (ListView) dialog.findViewById(R.id.listView);
                ArrayAdapter<CharSequence> modeAdapter = new ArrayAdapter<CharSequence>(ctx, R.layout.simple_text_view, items);
                modeList.setAdapter(modeAdapter);
                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        switch(position) {
                            case 0:
                                if(shareButton != null) {
                                    dialog.dismiss();
                                    pendingAction = PostDetailView.this.getResources().getString(R.string.hoot_save_to_gallery);
                                    trimVideo = false;
                                    ensurePermissionsThenAct();
                                    AppLog.verbose("DEBUG", playerController.getLocalVideoPath());
                                }
                                break;

                            case 1:
                                showEditHashtags(thumbDTO.getExampleId(), thumbDTO.getHashtags());
                                dialog.dismiss();
                                break;

                            case 2:
                                dialog.dismiss();
                                confirmDelete(ctx);
                                break;

                        }
                    }
                });
            } else {
                final CharSequence[] items = {
                        getResources().getString(R.string.hoot_save_to_gallery),
                        getResources().getString(R.string.hoot_ReportContent),
                        getResources().getString(R.string.hoot_Reportuser)
                };
                ListView modeList = (ListView) dialog.findViewById(R.id.listView);
                ArrayAdapter<CharSequence> modeAdapter = new ArrayAdapter<CharSequence>(ctx, R.layout.simple_text_view, items);
                modeList.setAdapter(modeAdapter);
                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        switch (position) {
                            case 0:
                                if(shareButton != null) {
                                    dialog.dismiss();
                                    pendingAction = PostDetailView.this.getResources().getString(R.string.hoot_save_to_gallery);
                                    trimVideo = false;
                                    ensurePermissionsThenAct();
                                }
                                break;
                            case 1:
                                showReportReasons("content", ctx);
                                dialog.dismiss();
                                break;
                            case 2:
                                showReportReasons("user", ctx);
                                dialog.dismiss();
                                break;

                        }
                    }
                });
            }
            // After the menu is shown, playback is paused, the host is notified through
            // onDetailShown, and preferences are cleared except the login.
            dialog.show();
            finishMediaAction();
            WelderexHelper.clearPreferencesKeepingLogin(activity);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four reasons map by position to report types "0" to "3", and each opens the message
     * dialog.
     */
    private void showReportReasons(final String type, final Context ctx){
        if(ctx != null) {
            final CharSequence[] ct = new CharSequence[]{
                    getResources().getString(R.string.hoot_InappropriateLanguage),
                    getResources().getString(R.string.hoot_SexorViolence),
                    getResources().getString(R.string.hoot_Spam),
                    getResources().getString(R.string.hoot_Other)
            };
            final Dialog dialog = new Dialog(ctx, R.style.AppTheme_FullScreen_White_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(dialogInterface -> onCloseDetail());
            dialog.setContentView(R.layout.alert_dialog_list);

            ListView modeList = (ListView) dialog.findViewById(R.id.listView);
            ArrayAdapter<CharSequence> modeAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, ct);
            modeList.setAdapter(modeAdapter);
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    switch (position) {
                        case 0:
                            dialog.dismiss();
                            showReportMessage(type, "0", ctx);
                            break;

                        case 1:
                            dialog.dismiss();
                            showReportMessage(type, "1", ctx);
                            break;
                        case 2:
                            dialog.dismiss();
                            showReportMessage(type, "2", ctx);
                            break;
                        case 3:
                            dialog.dismiss();
                            showReportMessage(type, "3", ctx);
                            break;

                    }
                }
            });
            dialog.show();
        }
    }

    private void showReportMessage(final String type,final String reportType, final Context ctx){
        if(ctx != null) {
            final Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_FullScreen_White_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.report_msg_window);
            dialog.setOnCancelListener(dialogInterface -> onCloseDetail());


            final View dismiss = dialog.findViewById(R.id.btnCancel);
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            View send = dialog.findViewById(R.id.btnSend);
            send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Checked before dismissing, so the dialog stays open with its text when
                    // offline.
                    if (!checkNetwork(view.getContext())) {
                        return;
                    }
                    dialog.dismiss();
                    final EditText input = (EditText) dialog.findViewById(R.id.edtInputMsg);
                    // The post owner's profile id is sent as concernUser for user reports.
                    sendReport(view, type, input.getText().toString(), reportType, "" + thumbDTO.getProfileId());
                }
            });

            dialog.show();
        }
    }

    /**
     * Playback wrappers do nothing for image posts or once the player has been cleared.
     */
    public void pausePlayback(){
        if(playerController != null && isVideo){
            playerController.pause();
        }
    }

    public void muteAudio(){
        playerController.setMuted(true);
    }

    public void resumePlayback(){
        if(playerController != null && isVideo){
            playerController.play();
        }
    }
    public void startPlayback(){
        if(playerController != null && isVideo){
            playerController.requestPlay();
        }
    }
    /**
     * INVISIBLE keeps the status view's space in the layout.
     */
    public void setStatusVisible(boolean b) {
        if(statusView != null)
        statusView.setVisibility((b) ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Stores the root view, attaches the player to the thumbnail container and binds the post.
     * With a navigation bar, the more button's parent gets 24 dp top and 5 dp right margins.
     * Without a post it opens the creator screen.
     */
    public View attachToLayout(View target, RelativeLayout container) {
        rootView = target;
        if (thumbDTO != null) {
            if (playerController != null) {
                playerController.setDownloadLayoutParent(container);
                playerController.attachView(
                        target.findViewById(R.id.rlthumbnail_handler),
                        null
                );
            }
            target.findViewById(R.id.rlthumbnail_handler).setVisibility(View.VISIBLE);
            target.findViewById(R.id.rlthumbnail_handler).bringToFront();
            bindData(this.thumbDTO);
            if(AppUtils.navigationBarHeightPx >0){
                TextView actionMore = (TextView) target.findViewById(R.id.button_more);
                RelativeLayout parent = (RelativeLayout) actionMore.getParent();
                if(parent != null){
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) parent.getLayoutParams();
                    layoutParams.setMargins(0,
                            dpToPx(24),
                            dpToPx(5), 0);
                    parent.setLayoutParams(layoutParams);
                }
            }
        } else {
            openCreatorScreen();
        }

        return target;
    }

    /**
     * Full-video download: it goes through the permission check, then the share-button flow.
     */
    public void startShare(){
        pendingAction = PostDetailView.this.getResources().getString(R.string.hoot_download);
        trimVideo = false;
        ensurePermissionsThenAct();
    }
    public void setCounterIndex(int index){
        currentIndex = index;
        if(counterIndicator != null)
            counterIndicator.setText(String.format("%s", index));
    }
    /**
     * Only the first grant result is checked: if read is granted and write denied, the share click
     * still runs.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == this.permissionRequestCode
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            triggerShareClick();
        }
    }

    public void seekTo(long position) {
        if(playerController != null && isVideo) {
            playerController.seekTo(position);
        }

    }
    /**
     * Also refreshes the shared language from the new context.
     */
    public void attachContext(Context context) {
        this.context = context;
        language = WelderexHelper.getSelectedLanguage(this.context);
    }

    public void attachResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Replaces the player built in the constructor, so the listener is passed again here.
     * savedArguments must be set before this call; a null thumbDTO is treated as an image.
     */
    public void onCreateDetail(Bundle savedInstanceState) {
        selfRef = this;
        playerController = new VideoPlayerPresenter();
        // The player is given the post id, content type, content value and profile image; with no
        // post the bundle stays empty.
        Bundle bundle = new Bundle();
        if(thumbDTO != null) {
            bundle.putInt("eId", thumbDTO.getExampleId());
            bundle.putString("conType", thumbDTO.getContentType());
            bundle.putString("cV", thumbDTO.getContentValue());
            bundle.putString("pI", thumbDTO.getProfileImage());
        }
        playerController.attachContext(this.getContext());
        playerController.attachResources(this.getResources());
        playerController.attachActivity(this.activity);
        playerController.setDatabase(this.database);
        playerController.setDetailListener(this.callback);
        playerController.initFromArguments(bundle);
        gson = new Gson();
        prepareMedia(false);
        setState(1);
        eventAppliedMode = getSavedArguments().getBoolean("IS_EVENTAPPLIEDMODE", false);


        // With no post set, it is restored from the saved-state JSON under "thumbDTO"; otherwise
        // it stays null.
        if(this.thumbDTO == null){
            ThumbnailItem restored;
            if(savedInstanceState != null) {
                String data = savedInstanceState.getString("thumbDTO");
                restored = gson.fromJson(data,
                        ThumbnailItem.class);
            } else {
                restored = null;
            }
            this.thumbDTO = restored;
        }
        if(playerController != null && this.thumbDTO != null) {
            playerController.setItem(this.thumbDTO);
        }

        MarkReadTask task = new MarkReadTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A content type starting with "video" marks a video post; anything else, including no
        // post, is treated as an image.
        if(this.thumbDTO != null && this.thumbDTO.getContentType() != null && this.thumbDTO.getContentType().startsWith("video")) {
            this.isVideo = true;
            this.mediaType = "video";
        }else{
            this.isVideo = false;
            this.mediaType = "i";
        }
    }

    public void attachActivity(MyFeedsReplyActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void attachDatabase(AppDatabase database) {
        this.database = database;
    }

    public void attachCallback(DetailListener callback) {
        this.callback = callback;
    }

    public void attachParent(PostDetailView target) {
        this.parentPresenter = target;
    }

    /**
     * Fetches and merges the post's video clips; progress and the merged file reach
     * downloadListener.
     */
    public void startDownloadFlow(ThumbnailItem post) {
        VideoClipDownloader.fetchAndMerge(post, downloadListener, context);
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    /**
     * Initializes the player, mutes it in event-applied mode, then loads the given source for
     * videos or the thumbnail for images.
     */
    public void playSource(final boolean immediate, com.google.android.exoplayer2.SimpleExoPlayer source) {
		if (playerController != null) {
			playerController.initPlayer();
			if (this.eventAppliedMode) {
				playerController.setMuted(true);
			}
			if(this.isVideo) {
				playerController.loadPlaybackSource(immediate, source);
			}else{
				playerController.loadThumbnailAsync();
			}
		}
    }
    /**
     * Text-only share with no permission check; it relies on the real share listener already being
     * installed.
     */
    public void shareNow() {
        this.pendingAction = PostDetailView.this.getResources().getString(R.string.hoot_share);
        shareButton.callOnClick();
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }

    public void setSavedArguments(Bundle savedArguments) {
        this.savedArguments = savedArguments;
    }

    public void setThumbDTO(ThumbnailItem thumbDTO) {
        this.thumbDTO = thumbDTO;
    }

    /**
     * Stops the player only when immediate is true.
     */
    public void prepareMedia(boolean immediate) {
        if(playerController != null) {
            if (immediate) {
                playerController.stop();
            }
        }
    }

    /**
     * Same flow as startShare, but trimVideo selects the trimmed cache file and download.
     */
    public void downloadTrimmedVideo() {
        this.pendingAction = PostDetailView.this.getResources().getString(R.string.hoot_download);
        this.trimVideo = true;
        this.ensurePermissionsThenAct();
    }

    public void setState(int state) {
    }

    public void setShowNotificationBack(boolean showNotificationBack) {
        this.showNotificationBack = showNotificationBack;
    }

    public MyFeedsReplyActivity getActivity() {
        return activity;
    }

    public Bundle getSavedArguments() {
        return savedArguments;
    }

    /**
     * Requires a post; it returns its content value.
     */
    public String getThumbKey() {
        return thumbDTO.getContentValue();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Images and a cleared player report 0 for position and duration.
     */
    public long getPlaybackPosition() {
        return (playerController != null && isVideo)
                ? playerController.getPosition()
                : 0;
    }
    public PostDetailView getParentPresenter() {
        return this.parentPresenter;
    }

    public Resources getResources() {
        return resources;
    }
    public ThumbnailItem getThumbDTO() {
        return thumbDTO;
    }
    public long getDuration() {
        return (playerController != null && isVideo)
                ? playerController.getDuration()
                : 0;
    }
    /**
     * The client is created once and reused; the outcome is only logged.
     */
    public void incrementShareCount(){
        if(shareCountRequest == null)
            shareCountRequest = new IxnoRixClient(CLASS_NAME) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object data) {
                    ApiResponse response = (ApiResponse) data;
                    if(response == null || !response.getSuccess()){
                        AppLog.verbose("SHARE_COUNT_INCREMENT", "Failed to increment share count.");
                    }else{
                        AppLog.verbose("SHARE_COUNT_INCREMENT", "Share count incremented by 1.");
                    }
                }

                @Override
                public void onError() {
                    AppLog.verbose("SHARE_COUNT_INCREMENT", "Failed to increment share count.");
                }
            };
        shareCountRequest.incrementShareCount(thumbDTO.getExampleId().toString());
    }

    public boolean isRecycled() {
        return recycled;
    }

    public boolean isPlaying() {
        return (playerController != null && isVideo)? playerController.isPlaying() : false;
    }

    /**
     * With no player, download is treated as idle.
     */
    public boolean checkPlayerReady() {
        return (playerController != null)
                ? playerController.isDownloadIdle()
                : true;
    }

    public boolean isVideo() {
        return isVideo;
    }

    /**
     * Detaches the player before clearMediaCallbacks nulls it, cancels all requests tagged with
     * the class name and drops the share descriptor.
     */
    public void onDetachView() {
        if (playerController != null) {
            playerController.detach();
        }
        cancelPendingHide();
        prepareMedia(false);
        setState(1);
        Application.cancelPendingRequests(CLASS_NAME);
        clearMediaCallbacks();
    }

    /**
     * Pending layoutUpdater runs are removed while rootView is still set, before clearViews drops
     * it.
     */
    public void onDestroyView() {
        cancelPendingHide();
        if (playerController != null) {
            playerController.destroy();
        }
        if(rootView != null) {
            rootView.removeCallbacks(layoutUpdater);
        }
        setState(1);
        clearViews();
    }

    public void onStopPlayer() {
        if (playerController != null) {
            playerController.stop();
        }
    }

    @Override
    public String toString() {
        return (thumbDTO != null)
                ? thumbDTO.getExampleId() + ""
                : "null";
    }

    /**
     * Cancels requests tagged for this post, marks itself as its own parent and starts the player.
     */
    public void onStartDetail() {
        if(thumbDTO != null)
            Application.cancelPendingRequests(CLASS_NAME + "_" + thumbDTO.getExampleId());


        attachParent(this);
        if(playerController != null) {
            playerController.onStart();

        }
    }

    /**
     * Registers the player's receiver, schedules one author-block refresh and refreshes the shared
     * language.
     */
    public void onResumeDetail() {

        if(playerController != null){
            playerController.registerReceiver();
        }
        refreshDetailsLater();
        language = WelderexHelper.getSelectedLanguage(context);
    }

    /**
     * Pairs with onResumeDetail by unregistering the player's receiver.
     */
    public void onPauseDetail() {

        if(playerController != null) {
            playerController.unregisterReceiver();
        }
    }

    /**
     * Pauses playback and tells the host a detail overlay is shown; menus and shares call it
     * first.
     */
    public void finishMediaAction() {
        if(playerController != null){
            playerController.pause();
        }
        if(callback != null){
            callback.onDetailShown();
        }
    }

    public void playMedia() {
        if(playerController != null&& isVideo) {
            playerController.play();
        }
    }

    /**
     * Resumes the player whatever the media type, but only image posts notify the host through
     * onDetailHidden.
     */
    public void onCloseDetail() {
        if(playerController != null){
            playerController.play();
        }
        if(callback != null && !isVideo){
            callback.onDetailHidden();
        }
    }

}
