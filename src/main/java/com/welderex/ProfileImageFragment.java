/*
 * Lets the user replace or remove a profile picture on a screen hosted by ProfileEditActivity.
 * Creating the view opens an options dialog right away. A camera shot (request 100) or a gallery
 * pick (request 1000) goes to a square cropper. The cropped image is copied to a timestamped file,
 * recompressed as WEBP, shown on the host and handed to UploadService, while removal calls
 * ProfileApi2 instead. The dialog's dismiss listener pops the fragment, so the camera and gallery
 * choices clear it first and every crop outcome pops it later; a successfully cropped path is
 * reported as the activity result in onDestroy.
 */
package com.welderex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.welderex.api.ProfileApi2;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.BitmapHelper;
import com.welderex.utils.service.UploadService;
import com.live.hootout.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.api.response.ApiResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileImageFragment extends TimerFragment {
    private static String TAG = ProfileImageFragment.class.getName();
    /**
     * Kept so the item handler can clear its dismiss listener before the dialog closes.
     */
    AlertDialog imageDialog = null;
    private Context context;
    /**
     * The camera writes its picture here through EXTRA_OUTPUT, and startCrop falls back to it when
     * the result intent has no data.
     */
    private Uri photoUri = null;
    /**
     * Starts as the imagePath argument and becomes the cropper's output path once the compressed
     * copy is saved; it is both what gets uploaded and what is returned.
     */
    private String imagePath = null;
    /**
     * Set when a capture or pick succeeds, reset on every crop result and set again only on a
     * successful crop.
     */
    private boolean imageChanged = false;
    private FragmentActivity activity;

    /**
     * A gallery pick returns its URI in data.getData(), while a camera shot written to
     * EXTRA_OUTPUT usually returns no data, so the file behind photoUri is cropped instead.
     */
    private void startCrop(Intent data) {
        Uri uri;
        if (data != null && data.getData() != null) uri = data.getData();
        else uri = photoUri;
        CropImage.ActivityBuilder cropImage = CropImage.activity(uri);
        // Zero padding makes the first crop window cover the whole image, and the 1:1 ratio keeps
        // it square.
        cropImage.setInitialCropWindowPaddingRatio(0.0F);
        //noinspection SuspiciousNameCombination
        cropImage.setAspectRatio(1, 1);
        cropImage.setGuidelines(CropImageView.Guidelines.ON);
        // Starting it with this fragment routes the result to this onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        cropImage.start(context, this);
    }

    private void setupViews(View view) {
        ImageView profilePhoto = view.findViewById(R.id.main_iv_profile);
        Button btnRemove = view.findViewById(R.id.btn_remove_image);
        btnRemove.setOnClickListener(this);

        Button btnAdd = view.findViewById(R.id.btn_add_image);
        btnAdd.setOnClickListener(this);

        Button btnClose = view.findViewById(R.id.btn_close_profile);
        btnClose.setOnClickListener(this);
        btnClose.setBackgroundColor(getResources().getColor(R.color.transparent));
        btnClose.setText(getResources().getString(R.string.icon_close_new));
        btnClose.setTextSize(70);
    }

    //Copy a file into another copy
    private void copyFile(File sourceFile, File destFile) throws IOException {
        // A missing source leaves the destination untouched and reports nothing.
        if (!sourceFile.exists()) return;
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        // Copies the whole source from position 0; opening the FileOutputStream has already
        // emptied any old destination content.
        if (destination != null && source != null) destination.transferFrom(source, 0, source.size());
        if (source != null) source.close();
        if (destination != null) destination.close();
    }

    /**
     * Decodes path scaled against the display's pixel size and writes it to file as WEBP at
     * quality 70. If decoding yields null, the file is still opened and closed, so it ends up
     * empty, and nothing is shown or uploaded.
     */
    private void saveCompressedImage(File file, String path) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Bitmap scaledBitmap = BitmapHelper.loadScaledBitmap(path, dm.widthPixels, dm.heightPixels, true);
        try {
            FileOutputStream out = new FileOutputStream(file);
            if (null != scaledBitmap) scaledBitmap.compress(Bitmap.CompressFormat.WEBP, 70, out);
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (null != scaledBitmap) {
            imagePath = path;
            File fh = new File("/storage/emulated/0/Pictalk/PictalkImages/user_profile_photo.webp");
            ((ProfileEditActivity) activity).showLocalPhoto(imagePath);
            // Runs after imagePath is set, because uploadImage reads it through getImagePath.
            uploadImage();
        }
    }

    /**
     * Creates the folder if needed and returns null when that fails; otherwise it returns a path
     * without creating the file. The name has one-second resolution (IMG_ plus yyyyMMdd_HHmmss
     * plus .webp), so two calls within the same second give the same file, which the crop handler
     * allows for by checking exists().
     */
    private File createImageFile(int counter) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictalk/PictalkImages" + "/" + "Profilepic");
        if (!dir.exists()) {
            boolean mkdir =  dir.mkdirs();
            if (!mkdir) {
                AppLog.verbose(TAG, "Oops! Failed create Pictalk/PictalkImages/Profilepic directory");
                return null;
            }
        }
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File image = new File(dir.getPath() + File.separator + imageFileName + ".webp");
        return image;
    }

    /**
     * Sends the current image path as screenshotPath, together with the upload endpoint, an image
     * type code and a group id meaning none.
     */
    private void uploadImage() {
        Intent intent = new Intent(getActivity(), UploadService.class);
        intent.putExtra("url", "https://pictalk.example/webmaths/uploadblob");
        intent.putExtra("screenshotPath", getImagePath());
        intent.putExtra("imageType", 8508); //Upload Profile Photo
        intent.putExtra("groupId", "NO_GROUP_ID");
        activity.startService(intent);
    }

    private void notifyParentDismissed() {
        ((ProfileEditActivity)activity).popProfileFragment();
    }

    private void showImageOptionsDialog() {
        final CharSequence[] items = {getResources().getString(R.string.take_photo), getResources().getString(R.string.choose_from_library), getResources().getString(R.string.remove_photo), getResources().getString(R.string.update_linkedin_app_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyThemeDialog);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Items are matched by their localized text, against the same string resources
                // that built the list.
                if (items[item].equals(getResources().getString(R.string.take_photo))) {
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    photoUri = getImageUri(0);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(camera, 100);
                    // Clicking a list item dismisses the dialog, and clearing the listener first
                    // keeps the fragment until the camera returns.
                    imageDialog.setOnDismissListener(null);
                } else if (items[item].equals(getResources().getString(R.string.choose_from_library))) {
                    Intent library = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    library.setType("image/*");
                    photoUri = getImageUri(0);
                    library.putExtra(MediaStore.EXTRA_OUTPUT,photoUri.getPath().toString());
                    library.putExtra("return-data", true);
                    // The chooser's result comes back under request 1000, with the picked URI in
                    // its data.
                    startActivityForResult(Intent.createChooser(library, getResources().getString(R.string.select_file)), 1000);
                    imageDialog.setOnDismissListener(null);
                } else if (items[item].equals(getResources().getString(R.string.remove_photo))) {
                    // Captured now because onDetach nulls context and activity, possibly before
                    // the delete reply arrives.
                    final Context appContext = context.getApplicationContext();
                    final ProfileEditActivity host = (ProfileEditActivity) activity;
                    ProfileApi2 api = new ProfileApi2(TAG) {
                        @Override
                        public void onError() {
                            AppUtils.showLongToast(appContext.getString(R.string.failed_to_remove_profile_picture), appContext);
                        }

                        @Override
                        public void onDataLoaded(Object o) {

                            ApiResponse apiResponse = (ApiResponse) o;
                            if (apiResponse.getSuccess()) {
                                AppUtils.showLongToast(appContext.getString(R.string.photo_removed), appContext);
                                AppUtils.debugLogging = true;
                                host.showProfilePic("https://pictalk.example/images/blank_profile_picture.png",true);
                            } else {
                                AppUtils.showLongToast(appContext.getString(R.string.failed_to_remove_profile_picture), appContext);
                            }
                        }

                        @Override
                        protected void showLoading() {
                        }

                        @Override
                        protected void hideLoading() {
                        }
                    };
                    api.deleteProfileImage();
                    // The dismiss listener is still set, so the fragment is popped at once while
                    // the delete request is running.
                    dialog.dismiss();
                } else if (items[item].equals(getResources().getString(R.string.update_linkedin_app_cancel))) {
                    dialog.dismiss();
                }
            }
        });

        imageDialog = builder.create();
        imageDialog.show();

        // Any dismissal other than the camera and gallery choices pops the fragment, including
        // back and an outside touch.
        imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyParentDismissed();
            }
        });
    }

    public Uri getImageUri(int counter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                    createImageFile(counter));
        } else {
            return Uri.fromFile(createImageFile(counter));
        }

    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isImageChanged() {
        return imageChanged;
    }

    public void returnResult() {
        Intent intent = new Intent();

        // Without a new crop, the host's result is left as it was.
        if (imageChanged) {
            intent.putExtra("profPic", imagePath);
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // Cleared on every crop result, so a cancelled or failed crop is not reported in
            // onDestroy even though the capture set the flag.
            imageChanged = false;
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                imageChanged = true;
                // The cropped file is copied here first and then overwritten by
                // saveCompressedImage with the WEBP version.
                File profImgFile = createImageFile(0);
                boolean fileExist = profImgFile.exists();
                try {
                    // When a call in the same second has already made this name, the copy simply
                    // overwrites it.
                    if (!fileExist) {
                        profImgFile.createNewFile();
                        String resultPath = resultUri.getPath();
                        File resultFile = new File(resultPath);
                        resultFile.createNewFile();
                        copyFile(resultFile, profImgFile);
                    } else {
                        String resultPath = resultUri.getPath();
                        File resultFile = new File(resultPath);
                        copyFile(resultFile, profImgFile);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                String path = resultUri.getPath();
                int extDot = path.lastIndexOf(".");
                String pathStr = path.substring(0, extDot);
                String pathNoExt = pathStr + ".webp";
                // The cropper writes its result under its own name, so that file is decoded (as
                // GroupDetailsActivity does); no file carries the swapped name.
                saveCompressedImage(profImgFile, path);
                ((ProfileEditActivity) getActivity()).setPhotoUploading(true);
                // Your picture will upload in a few seconds
                AppUtils.showLongToast(context.getResources().getString(R.string.your_picture_will_upload_in_a_few_secs), context);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();

                AppUtils.showShortToast(error.getLocalizedMessage(), context);
            }

            // Reached for success, error and cancel alike, so the fragment always leaves after
            // cropping.
            notifyParentDismissed();
        } else if (requestCode == 100) {
            // Camera: success goes on to cropping, and any other result closes the fragment.
            if (resultCode == Activity.RESULT_OK) {
                imageChanged = true;
                startCrop(data);
            } else {
                notifyParentDismissed();
            }
        } else if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                startCrop(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                notifyParentDismissed();
            }
        } else if (requestCode == 1000) {
            // Gallery: success crops the chosen URI and a cancel closes, while other result codes
            // leave the fragment open.
            if (resultCode == Activity.RESULT_OK) {
                imageChanged = true;
                startCrop(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                notifyParentDismissed();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The dialog and result handlers depend on this field and on activity, which onDetach
        // clears again.
        this.context = context;

        if (getActivity() != null) {
            activity = getActivity();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_image) {
            // Add reopens the options dialog, while close pops the fragment directly without it.
            showImageOptionsDialog();
        } else if (v.getId() == R.id.btn_remove_image) {

        } else if (v.getId() == R.id.btn_close_profile) {
            ((ProfileEditActivity) activity).popProfileFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Seeds imagePath so that returnResult has a value even before a new crop.
            imagePath = args.getString("imagePath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_profile_image, null);
        setupViews(view);
        // Shown each time the view is created, so the screen opens straight into the choice.
        showImageOptionsDialog();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reports the new image once and then clears the flag.
        if (isImageChanged()) {
            returnResult();
            imageChanged = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.context = null;
        this.activity = null;
    }
}
