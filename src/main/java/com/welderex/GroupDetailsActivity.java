/*
 * Shows a group's detail screen: its name, its round picture and an editable member list, plus
 * delete-group, add-friends and change-picture actions that are offered depending on whether the
 * group is marked downloaded. onCreate reads the group from the intent. setupViews then draws the
 * members cached in the local database and asks the server for the current list; onResume asks
 * again. Each server reply is merged into the shared members list by syncMembers, which mirrors
 * additions and removals into the database and rebuilds the comma-joined profileIds passed to the
 * add-friends screen. A newly picked picture is cropped square, copied, recompressed and handed to
 * UploadService.
 */
package com.welderex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.api.SocialApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.ui.FriendListAdapter;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.service.UploadService;
import com.live.hootout.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailsActivity extends MyFeedsReplyActivity {
    public static final String TAG = GroupDetailsActivity.class.getName();
    private boolean dataLoaded;
    ThumbnailItem group;
    /**
     * Member list shown on screen; it starts null and is replaced by loadMembersFromDb, and
     * syncMembers changes nothing while it is null.
     */
    private ArrayList<ThumbnailItem> members = null;
    private HashMap<String, Integer> idMap = null;
    private GroupDetailsActivity thisActivity;
    private AlertDialog deleteDialog = null;
    /**
     * Static, so it is shared by every instance; loadMembersFromDb fills it lazily from
     * Application.getDatabase(), and syncMembers writes through it afterwards.
     */
    private static WelderexDatabaseHelper database;
    /**
     * Comma-joined EP ids of the current members, null until a non-empty list has been seen; read
     * when add-friends is tapped so the next screen knows who is already in the group.
     */
    String profileIds = null;
    /**
     * Set by syncMembers when anything was added or removed; fetchMembers clears it before merging
     * and redraws the list only when it comes back true.
     */
    private boolean membersChanged = false;
    private AlertDialog removeUserDialog = null;
    private String savedImagePath = null;

    /**
     * Circular image with a 4-pixel warm-gray border; the fetched image is fitted inside, while
     * the blank-group drawable is stretched to fill the circle until the image arrives.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildPlaceholderHierarchy(Context ctx) {
        com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
        roundingParams.setRoundAsCircle(true);
        roundingParams.setBorder(ctx.getResources().getColor(R.color.warm_gray_three), 4.0f);
        Drawable placeholderDrawable = ctx.getResources().getDrawable(R.drawable.blank_group_picture);

        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder hierarchyBuilder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(ctx.getResources());
        hierarchyBuilder.setRoundingParams(roundingParams);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        hierarchyBuilder.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.FIT_XY);
        return hierarchyBuilder.build();
    }

    /**
     * Reuses the view's current controller through setOldController rather than starting from
     * nothing, and lets animated images play on their own once loaded.
     */
    private com.facebook.drawee.interfaces.DraweeController buildImageController(Uri uri, SimpleDraweeView imgView) {
        ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder
                .newBuilderWithSource(uri)
                .build();

        return com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(imgView.getController())
                .build();
    }

    /**
     * Forces a 1:1 crop with the crop window starting over the whole image; the cropper's answer
     * comes back to onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startImageCrop(Intent data) {
        CropImage.ActivityBuilder builderImgCrop = CropImage.activity(data.getData());
        builderImgCrop.setInitialCropWindowPaddingRatio(0.0F);
        builderImgCrop.setAspectRatio(1, 1);
        builderImgCrop.setGuidelines(CropImageView.Guidelines.ON);
        builderImgCrop.start(this);
    }

    /**
     * Confirmation before deleting. On success the screen finishes with RESULT_OK and a local
     * DELETE_GROUP broadcast lets other listeners in the app react; on error only a toast shows
     * and the screen stays open. The passed view serves only as the context for the toasts.
     */
    private void showDeleteGroupDialog(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.do_you_want_to_delete_group));
        builder.setCancelable(true);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (deleteDialog != null)
                    deleteDialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {

                SocialApi dataLoader = new SocialApi(TAG) {
                    @Override
                    protected void showLoading() {

                    }

                    @Override
                    protected void hideLoading() {

                    }

                    @Override
                    public void onError() {
                        Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.some_issue_deleting_this_group_try_again_later), Toast.LENGTH_LONG).show();
                        return;
                    }

                    @Override
                    public void onDataLoaded(Object responseEntity) {
                        Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.group_deleted), Toast.LENGTH_LONG).show();
                        GroupDetailsActivity.this.setResult(RESULT_OK);
                        GroupDetailsActivity.this.finishWithResult();
                        Intent intent = new Intent("DELETE_GROUP");
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
                        return;
                    }
                };

                // The dialog is dismissed right after the request is issued, so the result
                // callbacks run with the dialog already gone.
                dataLoader.deleteGroup(group.getChannelId());
                if (deleteDialog != null)
                    deleteDialog.dismiss();
            }
        });

        deleteDialog = builder.create();
        deleteDialog.show();

    }

    /**
     * Copies the whole of src into dst in a single channel transfer starting at position 0; a
     * missing src returns without error and leaves dst as the caller left it.
     */
    private void copyFile(File src, File dst) throws IOException {
        if (!src.exists()) {
            return;
        }

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();

        if (outChannel != null) {
            if (inChannel != null) {
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
        }
        if (inChannel != null) {
            inChannel.close();
        }
        if (outChannel != null) {
            outChannel.close();
        }
    }

    /**
     * Decodes the image at imageAddressUri scaled against the screen's pixel size, writes it into
     * file as WEBP at quality 70, then starts the upload. If decoding yields null, nothing is
     * written and nothing is uploaded; a write failure is only printed and the upload still
     * starts.
     */
    private void saveScaledImage(File file, String imageAddressUri) {

        DisplayMetrics displayMetrics = thisActivity.getResources().getDisplayMetrics();
        Bitmap bitmapScaled = AppHelper.decodeScaledBitmap(imageAddressUri, displayMetrics.widthPixels, displayMetrics.heightPixels, true);
        if (bitmapScaled == null) {
            return;
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmapScaled.compress(Bitmap.CompressFormat.WEBP, 70, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmapScaled != null) {

            // uploadProfileImage reads savedImagePath, so it must be set first; the path handed on
            // is imageAddressUri, the cropped source, not the recompressed file.
            savedImagePath = imageAddressUri;
            File toBeUpload = new File("/storage/emulated/0/SocialApp/AppImages/user_profile_photo.webp");
            uploadProfileImage();
        }
    }

    /**
     * Merges latestList into members in place, matching items by page id, and mirrors each change
     * into the database. A null or empty latestList, or a null members, returns at once, so an
     * empty server reply never clears the cached list. Example: members [1,2] and latest [2,3]
     * first add 3 at the front giving [3,1,2], then drop 1 giving [3,2], with membersChanged set.
     */
    private synchronized void syncMembers(ArrayList<ThumbnailItem> latestList) {
        if (members == null || latestList == null || latestList.size() <= 0) {
            return;
        }
        //Compare to the existing list, if differs then update
        //first check for any addition in the list i.e updates
        for (ThumbnailItem item : latestList) {
            boolean curExists = false;
            Iterator<ThumbnailItem> i = members.iterator();
            while (i.hasNext()) {
                ThumbnailItem curItem = i.next();
                // Comparing intValue() compares the numbers; == on the two Integer objects would
                // compare references.
                if (curItem.getPageId().intValue() == item.getPageId().intValue()) {
                    curExists = true;
                    break;
                }
            }
            if (!curExists) {
                // Inserting at index 0 is safe because the loop iterates latestList, not members;
                // several new items end up in reverse server order, e.g. new 5 then 6 gives
                // [6,5,...].
                members.add(0, item);
                membersChanged = true;
                database.saveGroupMember(item, group.getChannelId(), "GroupMember");
            }
        }

        //then remove members that are no longer in the latest list
        Iterator<ThumbnailItem> j = members.iterator();
        while (j.hasNext()) {
            ThumbnailItem curItem = j.next();
            boolean curExists = false;
            Iterator<ThumbnailItem> k = latestList.iterator();
            while (k.hasNext()) {
                ThumbnailItem newItem = k.next();
                if (curItem.getPageId().intValue() == newItem.getPageId().intValue()) {
                    curExists = true;
                    break;
                }
            }
            if (!curExists) {
                // Removing through the iterator j is needed; removing from members directly inside
                // this loop would throw ConcurrentModificationException.
                j.remove();
                membersChanged = true;
                database.removeGroupMember(group.getChannelId(), curItem.getPageId().intValue());
            }
        }
    }


    /**
     * Joins each item's EP id with commas, e.g. ids 12, 40 and 7 give "12,40,7". A null or empty
     * list leaves profileIds at its previous value.
     */
    private void buildProfileIds(List<ThumbnailItem> list) {
        if (list != null && list.size() > 0) {
            profileIds = "";
            StringBuilder pids = new StringBuilder("");
            for (ThumbnailItem item : list) {
                String curPid = item.getEPId();
                // The buffer's length tells whether an id was already written, so the first id
                // gets no leading comma.
                if (pids.length() == 0)
                    pids.append(curPid);
                else
                    pids.append("," + curPid);
            }

            profileIds = pids.toString();
        }
    }

    /**
     * Each call builds a new adapter and layout manager and replaces what the RecyclerView held,
     * with edit mode on. Tapping a row asks to remove that member from the group.
     */
    private void showMembers(ArrayList<ThumbnailItem> groupUserList) {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.user_list);
        final View loadingView = findViewById(R.id.delete_user_lodaing);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        FriendListAdapter groupUsersAdapter = new FriendListAdapter(groupUserList, this, null) {

            @Override
            public void onGroupClicked(final ThumbnailItem thumbDTO) {
                // The message is the localized prefix, a space, the member's name, a space and the
                // localized suffix.
                String removeUserConfirmationMessage = GroupDetailsActivity.this.getResources().getString(R.string.do_you_want_to_delete) +
                        " " + thumbDTO.getAltName() + " " +
                        GroupDetailsActivity.this.getResources().getString(R.string.member_from_group);

                SpannableStringBuilder styledMessage = new SpannableStringBuilder(removeUserConfirmationMessage);
                // The bold span covers the first occurrence of the name, e.g. a 20-character
                // prefix plus its space puts a 5-letter name at 21 to 26.
                int startIndex = removeUserConfirmationMessage.indexOf(thumbDTO.getAltName());
                int endIndex = removeUserConfirmationMessage.indexOf(thumbDTO.getAltName()) + thumbDTO.getAltName().length();
                styledMessage.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.MyThemeDialog);
                builder.setMessage(styledMessage);
                builder.setCancelable(true);
                builder.setNegativeButton(GroupDetailsActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        if (removeUserDialog != null)
                            removeUserDialog.dismiss();
                    }
                });

                builder.setPositiveButton(GroupDetailsActivity.this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The loading view stays visible until either callback hides it; on
                        // success fetchMembers reloads, and syncMembers then drops the removed
                        // row.
                        loadingView.setVisibility(View.VISIBLE);

                        SocialApi dataLoader = new SocialApi(TAG) {
                            @Override
                            protected void showLoading() {

                            }

                            @Override
                            protected void hideLoading() {
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(thisActivity,
                                        thisActivity.getResources()
                                                .getString(R.string.cannot_remove_user_try_again_later),
                                        Toast.LENGTH_LONG).show();
                                loadingView.setVisibility(View.GONE);
                                return;
                            }

                            @Override
                            public void onDataLoaded(Object result) {
                                loadingView.setVisibility(View.GONE);
                                fetchMembers();
                                Toast.makeText(thisActivity,
                                        thisActivity.getResources().getString(R.string.user_removed),
                                        Toast.LENGTH_LONG).show();
                            }
                        };
                        // The member row's own id (pid, kept as the EP id) names the membership.
                        dataLoader.deleteGroupUser(thumbDTO.getEPId());
                    }
                });

                removeUserDialog = builder.create();
                removeUserDialog.show();
            }

            @Override
            public void onFilterChanged(String profileId, boolean selected, boolean notify) {
            }
        };

        groupUsersAdapter.setEditMode(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(groupUsersAdapter);
    }

    /**
     * Returns a File named IMG_ plus a yyyyMMdd_HHmmss timestamp with a .webp ending, in
     * SocialApp/AppImages/GroupProfilePic under external storage, making the folder if needed. It
     * returns null only when the folder cannot be made, and the file itself is not created here.
     * Two calls within the same second give the same name.
     */
    private File createImageFile(int mNo) {
        File outputDir = new File(Environment.getExternalStorageDirectory(), "SocialApp/AppImages/GroupProfilePic");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            AppLog.verbose(TAG, "Oops! Failed create " + "SocialApp/AppImages/GroupProfilePic" + " directory");
            return null;
        }

        // Create filename
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String filename = outputDir.getPath() + File.separator
                + "IMG_" + timeStamp
                + ".webp";

        return new File(filename);
    }

    /**
     * Passes the saved path, an image type code and the group's channel id to UploadService;
     * startService returns without waiting for the upload.
     */
    private void uploadProfileImage() {

        Intent intent = new Intent(this, UploadService.class);
        intent.putExtra("url", "https://media-host.example/webmaths/uploadblob");
        intent.putExtra("screenshotPath", savedImagePath);
        intent.putExtra("imageType", 8509);
        intent.putExtra("groupId", group.getChannelId());
        startService(intent);

    }

    /**
     * Asks the server for the group's members. onDataLoaded parses the reply's msg as JSON with a
     * "dataList" array and turns each entry into a ThumbnailItem: dispName as name, img as
     * picture, guid as page id, pid as EP id, with the downloaded flag copied from the group. The
     * list is merged by syncMembers and the screen is redrawn only if that changed something.
     * onError does nothing, and malformed JSON is only printed, so the list on screen stays as it
     * was.
     */
    private void fetchMembers() {

        SocialApi dataLoader = new SocialApi(TAG) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onDataLoaded(Object responseEntity) {

                ApiResponse responseApi = (ApiResponse) responseEntity;
                String resStr = responseApi.getMsg();


                try {
                    ArrayList<ThumbnailItem> newData = new ArrayList<ThumbnailItem>();

                    JSONObject respObj = new JSONObject(resStr);
                    String jArrStr = respObj.getString("dataList");

                    JSONArray jsonArr = new JSONArray(jArrStr);

                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jObj = jsonArr.getJSONObject(i);
                        ThumbnailItem thumbDTO = new ThumbnailItem();
                        thumbDTO.setAltName(jObj.getString("dispName"));
                        thumbDTO.setPlayerInfo(jObj.getString("img"));
                        if (group.isDownloaded()) {
                            thumbDTO.setDownloaded(true);
                        } else {
                            thumbDTO.setDownloaded(false);
                        }
                        thumbDTO.setPageId(Integer.valueOf(jObj.getInt("guid")));
                        thumbDTO.setEPId(Integer.toString(jObj.getInt("pid")));
                        newData.add(thumbDTO);
                    }

                    dataLoaded = true;
                    // Cleared before the merge so the check below reacts only to changes from this
                    // reply.
                    membersChanged = false;
                    syncMembers(newData);
                    // profileIds is rebuilt on every reply, even when no member changed.
                    buildProfileIds(members);
                    if (membersChanged) {
                        showMembers(members);
                        membersChanged = false;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        dataLoader.getGroupUsers(group.getChannelId());

    }

    /**
     * Runs once, after onCreate has the group. Delete and add-friends are offered only for a
     * downloaded group, and tapping the picture opens the picker. Cached members are drawn before
     * the server request, so the list is not empty while waiting.
     */
    private void setupViews() {

        final View deleteGroup = findViewById(R.id.group_delete);
        if (group.isDownloaded()) {
            deleteGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteGroupDialog(view);
                }
            });
            deleteGroup.setVisibility(View.VISIBLE);

        } else {

            deleteGroup.setVisibility(View.GONE);
        }


        View close = findViewById(R.id.close_group_details);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupDetailsActivity.this.finishWithResult();
            }
        });

        TextView tv = (TextView) findViewById(R.id.group_name);
        tv.setText(group.getAltName());

        final SimpleDraweeView groupImg = (SimpleDraweeView) findViewById(R.id.group_image);
        final com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = buildPlaceholderHierarchy(groupImg.getContext());
        String tempUrl = group.getPlayerInfo();
        // A leading slash is dropped because the base address prepended below already ends in one,
        // e.g. "/g/1.png" becomes "g/1.png".
        if (tempUrl.startsWith("/")) {
            tempUrl = tempUrl.substring(1);
        }
        MediaUtils loadImg = new MediaUtils() {
            @Override
            public void onImageLoaded(boolean success, Uri loadedUri, int errResourseId) {
                // The callback does not check success and always uses loadedUri; the hierarchy is
                // set first so the placeholder shows while Fresco loads.
                com.facebook.drawee.interfaces.DraweeController controller = buildImageController(loadedUri, groupImg);
                groupImg.setHierarchy(hierarchy);
                groupImg.setController(controller);

            }
        };
        loadImg.loadImage("https://media-host.example/" + tempUrl, groupImg.getContext());

        groupImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
        setupAddFriendsButton();
        //show the group users from the db while they are fetched from the server
        loadMembersFromDb();
        fetchMembers();

    }

    /**
     * Makes sure the static database handle exists, then replaces members with the group's rows
     * from the database. Only a non-empty result is drawn and used for profileIds. If the database
     * returns null, members stays null, and syncMembers will then skip every server reply.
     */
    private void loadMembersFromDb() {
        if (idMap == null) {
            idMap = new HashMap<String, Integer>();
        }

        if (database == null) {
            database = Application.getDatabase();
        }

        if (members == null) {
            members = new ArrayList<ThumbnailItem>();
        }

        members = database.getGroupMembers(group.getChannelId());
        if (members != null && members.size() > 0) {
            showMembers(members);
            buildProfileIds(members);
        }

    }

    private void onSetupComplete() {
    }

    /**
     * Opens the system chooser for any image type; the pick returns to onActivityResult under
     * request code 1864, which must match the check there.
     */
    private void openImagePicker() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(intent, "Select Group Picture"),
                1864);
    }

    /**
     * Opens CreateGroupActivity in add-to-group mode with the group id and profileIds. profileIds
     * is read when tapped, so it reflects the latest sync. The button shows only for a downloaded
     * group.
     */
    private void setupAddFriendsButton() {

        ArrayList<String> contacts = new ArrayList<>();


        TextView tv = (TextView) findViewById(R.id.btn_add_friends_in_group);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromGroupDetailsActivity", true);
                bundle.putString("groupId", group.getChannelId());
                bundle.putString("profileIds", profileIds);

                Intent callingIntent = new Intent(GroupDetailsActivity.this, CreateGroupActivity.class);
                callingIntent.putExtras(bundle);
                startActivity(callingIntent);


            }
        });

        if (group.isDownloaded())
            tv.setVisibility(View.VISIBLE);
        else tv.setVisibility(View.GONE);
    }

    /**
     * Handles the two steps of the picture flow. The picker's result shows the chosen image at
     * once and starts the cropper. The crop's result is copied into a new timestamped file,
     * recompressed and uploaded. Any result other than RESULT_OK, such as a cancelled pick or
     * crop, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1864) {
                Uri selectedImageUri = data.getData();
                SimpleDraweeView img = (SimpleDraweeView) findViewById(R.id.group_image);
                img.setImageURI(selectedImageUri);

                Bitmap bm = null;
                try {
                    bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                } catch (IOException e) {
                    AppLog.debugWithThrowable("DEBUG", "IOException", e);
                }
                startImageCrop(data);

            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri sourceUri = result.getUri();


                // A null file means the folder could not be made, so the crop is dropped and
                // nothing is uploaded.
                File screenshotFile = createImageFile(0);
                if (screenshotFile == null) {
                    return;
                }
                boolean fileExists = screenshotFile.exists();
                try {

                    // Both branches copy the cropped file; createNewFile runs only when the
                    // timestamped name is not taken yet.
                    if (!fileExists) {
                        screenshotFile.createNewFile();
                        File src = new File(sourceUri.getPath());
                        copyFile(src, screenshotFile);
                    } else {
                        File src = new File(sourceUri.getPath());
                        copyFile(src, screenshotFile);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                saveScaledImage(screenshotFile, sourceUri.getPath());

            }
        }
    }


    /**
     * Back goes through finishWithResult, so the caller receives RESULT_OK here too and the slide
     * animation plays.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * The group arrives as a serialized ThumbnailItem under "thumbDTO" in a "data" bundle inside
     * the extras, and setupViews needs it. When no user prefix is set, a login check starts in the
     * background and runs alongside setupViews rather than before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        Bundle bundlePackage = getIntent().getExtras();
        if (bundlePackage != null) {
            Bundle bundle = bundlePackage.getBundle("data");
            group = (ThumbnailItem) bundle.getSerializable("thumbDTO");
        }
        thisActivity = this;

        if (AppUtils.userPrefix == null || "".equals(AppUtils.userPrefix)) {
            (new BackgroundInitTask(this)).execute();
        }

        setupViews();
        onSetupComplete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only plays the slide animation; the new intent is not read, so the same group stays on
     * screen.
     */
    @Override
    public void onNewIntent(Intent intent) {

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches each time the screen returns, e.g. after friends were added in
        // CreateGroupActivity. On first start this follows the fetch from setupViews, so two
        // requests go out.
        fetchMembers();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * RESULT_OK is set before finish so it reaches the caller, and the slide transition is applied
     * right after finish.
     */
    public void finishWithResult() {
        this.setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Runs AppHelper.ensureLoggedIn off the main thread. It holds the activity only weakly so a
     * queued task does not keep a closed screen in memory, and it skips the work if the activity
     * is gone or finishing.
     */
    private static class BackgroundInitTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GroupDetailsActivity> activityRef;

        BackgroundInitTask(GroupDetailsActivity activity) {
            activityRef = new WeakReference<GroupDetailsActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            GroupDetailsActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            AppHelper.ensureLoggedIn(activity.thisActivity);
            return null;
        }
    }

}
