/*
 * Receives ACTION_SEND shares from other apps and passes them on: image or video streams and plain
 * text go to CreatorActivity, a PDF stream goes to ExternalAppPdfShareActivity, and the screen
 * finishes after each hand-off. Routing starts in onResume through handleIncomingIntent. On API 23
 * and above it first checks camera, microphone and storage permissions, and collects the missing
 * ones into two shared lists that the request dialog reads. onRequestPermissionsResult either goes
 * on with the intent or shows a refusal dialog that leads to MyPostActivity. onNewIntent replaces
 * the stored intent, so the next onResume routes the newest share.
 */
package com.welderex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.List;

public class ShareFromExternalAppActivity extends MyFeedsReplyActivity {

    /**
     * Set to this in onCreate and used as the context for dialogs and permission checks, so those
     * methods need onCreate to have run.
     */
    private MyFeedsReplyActivity activity;
    /**
     * Refusal dialog; once it is created, the non-null value stops onResume from routing the
     * intent again.
     */
    private AlertDialog permissionDialog;
    /**
     * Parallel lists: the permission string at each index of pendingPermissions has its readable
     * label at the same index of permissionLabels. hasRequiredPermissions fills them and the grant
     * button empties them.
     */
    private List<String> pendingPermissions = new ArrayList<>(), permissionLabels = new ArrayList<>();
    /**
     * The permission prompt from showPermissionDialog; both of its buttons dismiss it through this
     * field.
     */
    private androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * Matched in onRequestPermissionsResult, where results carrying any other code are ignored.
     */
    private int permissionRequestCode = 3398 - 1260;
    /**
     * Holds the text of the latest text share until sendTextToCreator puts it into the creator's
     * extras.
     */
    private String sharedText = "";


    /**
     * Only an ACTION_SEND intent of type exactly "text/plain" that carries EXTRA_TEXT reaches the
     * creator. Any other intent, such as a launcher start, does nothing here and leaves the screen
     * open.
     */
    private void handleTextShare(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();

            if (action != null) {
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    if ("text/plain".equals(type)) {
                        // Reset before reading, so only this intent's text is sent.
                        if (!TextUtils.isEmpty(sharedText))
                            sharedText = "";

                        if (action.equals(Intent.ACTION_SEND)) {
                            sharedText = intent.getExtras().getString(intent.EXTRA_TEXT);

                            sendTextToCreator();
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the extra key from the tag: "i" gives the image key, any value starting with "video"
     * gives the video key, and "pdf" gives the PDF key. For example, a "video/mp4" share arrives
     * as "video" and its URI string goes under SHARE_RECEIVED_VIDEO_URI. Any other tag sends only
     * the flag extras.
     */
    private void openCreatorWithMedia(String mediaType, Uri mediaPath) {
        Intent intent = new Intent(this, CreatorActivity.class);
        intent.putExtra("SHARE_RECEIVED_FROM_EXTERNAL_APP", true);
        String mediaPathString = "";
        String tagString = "";

        if (mediaType.equals("i")) {
            mediaPathString = mediaPath.toString();
            tagString = "SHARE_RECEIVED_IMAGE_URI";
            intent.putExtra(tagString, mediaPathString);
        } else if (mediaType.startsWith("video")) {
            mediaPathString = mediaPath.toString();
            tagString = "SHARE_RECEIVED_VIDEO_URI";
            intent.putExtra(tagString, mediaPathString);
        } else if (mediaType.equals("pdf")) {
            mediaPathString = mediaPath.toString();
            tagString = "SHARE_RECEIVED_PDF_URI";
            intent.putExtra(tagString, mediaPathString);
        }
        intent.putExtra("AUTO_POST_SHARE", false);

        // Finishing after the start keeps this screen out of the back stack, so Back from the
        // creator does not return here.
        startActivity(intent);
        finish();
    }

    /**
     * The MIME prefix picks the tag: "image/jpeg" gives "i" and "video/mp4" gives "video". Without
     * an EXTRA_STREAM URI nothing is opened and the screen stays.
     */
    private void handleMediaShare(Intent intent) {
        if (intent != null) {
            String type = intent.getType();
            Uri uri = null;
            String mediaType = "";

            if (type != null) {
                if (type.startsWith("image/")) {
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    mediaType = "i";

                } else if (type.startsWith("video/")) {
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    mediaType = "video";
                }
            }

            if (!TextUtils.isEmpty(mediaType) && uri != null) {
                openCreatorWithMedia(mediaType, uri);
            }

        }
    }

    /**
     * PDFs go to their own screen rather than the creator, with the URI passed as a string and the
     * same source and auto-post flags.
     */
    private void openExternalPdf(Uri mediaPath) {
        Intent intent = new Intent(this, ExternalAppPdfShareActivity.class);
        intent.putExtra("SHARE_RECEIVED_FROM_EXTERNAL_APP", true);
        intent.putExtra("SHARE_RECEIVED_PDF_URI", mediaPath.toString());
        intent.putExtra("AUTO_POST_SHARE", false);
        startActivity(intent);
        finish();
    }

    /**
     * Only a missing EXTRA_STREAM URI stops the hand-off here.
     */
    private void handlePdfShare(Intent intent) {
        if (intent != null) {
            String type = "pdf";
            Uri uri = null;

            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (!TextUtils.isEmpty(type) && uri != null) {
                openExternalPdf(uri);
            }

        }
    }

    /**
     * True only for ACTION_SEND with an image/ or video/ type, so ACTION_SEND_MULTIPLE and
     * launcher starts give false.
     */
    private boolean isMediaShareIntent(Intent intent) {
        boolean isMediaIntent = false;
        String action = intent.getAction();
        String type = intent.getType();


        if (!TextUtils.isEmpty(action)) {
            if (!action.equals(Intent.ACTION_MAIN)) {
                if (action.equals(Intent.ACTION_SEND)) {
                    if (!TextUtils.isEmpty(type)) {
                        if (type.startsWith("image/") || type.startsWith("video/")) {
                            isMediaIntent = true;
                        }
                    }
                }
            }
        }


        return isMediaIntent;
    }

    /**
     * True only for ACTION_SEND whose type equals "application/pdf" exactly; other document types
     * fall to the text path.
     */
    private boolean isPdfShareIntent(Intent intent) {
        boolean isPdfShare = false;
        String action = intent.getAction();
        String type = intent.getType();


        if (!TextUtils.isEmpty(action)) {
            if (!action.equals(Intent.ACTION_MAIN)) {
                if (action.equals(Intent.ACTION_SEND)) {
                    if (!TextUtils.isEmpty(type)) {
                        if (type.equals("application/pdf")) {
                            isPdfShare = true;
                        }
                    }
                }
            }
        }


        return isPdfShare;
    }

    /**
     * Joins the labels with " , ", so ["Camera", "Microphone"] becomes "Camera , Microphone", and
     * places the result between the two message strings. The dialog cannot be cancelled, so the
     * user must choose to exit or to grant.
     */
    private void showPermissionDialog() {
        String onlyPermissionsString = "";

        for (int i = 0; i < permissionLabels.size(); i++) {
            if ("".equals(onlyPermissionsString)) {
                onlyPermissionsString = permissionLabels.get(i);
            } else {
                onlyPermissionsString += " , " + permissionLabels.get(i);
            }
        }


        // Hides the soft keyboard first, when a view has focus, so it does not cover the dialog.
        View mainView = activity.getCurrentFocus();
        if (mainView != null) WelderexHelper.hideKeyboard(mainView);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.MyThemeDialog);

        builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + onlyPermissionsString + " " + getResources().getString(R.string.permissions_to_work_properly));
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ShareFromExternalAppActivity.this.dialog != null)
                    ShareFromExternalAppActivity.this.dialog.dismiss();
                finish();
            }

        });


        builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ShareFromExternalAppActivity.this.dialog != null)
                    ShareFromExternalAppActivity.this.dialog.dismiss();

                // The array is copied before the lists are cleared, so the request still names
                // every missing permission while the lists are left empty for the next check.
                String[] permissionsArray = pendingPermissions.toArray(new String[pendingPermissions.size()]);
                pendingPermissions.clear();
                permissionLabels.clear();

                // On API 23 and above the activity's own request method is used; ActivityCompat
                // covers older levels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissionsArray, permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permissionsArray, permissionRequestCode);
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Called from onResume until a share is handed on; handing it on finishes this screen, so no
     * return to it routes the same intent again.
     */
    private void handleIncomingIntent() {
        if (!hasRequiredPermissions()) {
            showPermissionDialog();
        } else {
            // Media is tested before PDF, and anything that is neither goes to handleTextShare,
            // which acts only on plain-text sends.
            if (isMediaShareIntent(getIntent())) {
                handleMediaShare(getIntent());
            } else if (isPdfShareIntent(getIntent())) {
                handlePdfShare(getIntent());
            }
            else {
                handleTextShare(getIntent());
            }
        }
    }

    /**
     * Exit route after a refused permission: opens the user's posts and closes this screen.
     */
    private void openMyPosts() {
        startActivity(new Intent(this, MyPostActivity.class));
        finish();
    }

    /**
     * Below API 23 it returns true without checking, because permissions are granted at install
     * there. Otherwise each of the four permissions not granted is appended to both shared lists,
     * and any one of them makes the result false.
     */
    private boolean hasRequiredPermissions() {
        boolean hasRequiredPermissions = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return hasRequiredPermissions;
        }

        int cameraResult, micResult, readStorageResult, writeStorageResult;

        cameraResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA);
        micResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        readStorageResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        writeStorageResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (cameraResult != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
            permissionLabels.add("Camera");
            hasRequiredPermissions = false;

        }
        if (micResult != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
            permissionLabels.add("Microphone");
            hasRequiredPermissions = false;
        }
        if (readStorageResult != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionLabels.add("Read Storage");
            hasRequiredPermissions = false;
        }
        if (writeStorageResult != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionLabels.add("Write Storage");
            hasRequiredPermissions = false;
        }


        return hasRequiredPermissions;
    }

    /**
     * The text travels in SHARE_RECEIVED_TEXT, with the same source flag and AUTO_POST_SHARE false
     * as the media hand-off.
     */
    private void sendTextToCreator() {
        Intent intent = new Intent(this, CreatorActivity.class);
        intent.putExtra("SHARE_RECEIVED_FROM_EXTERNAL_APP",true);
        intent.putExtra("SHARE_RECEIVED_TEXT",sharedText);
        intent.putExtra("AUTO_POST_SHARE",false);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_from_external_app);
        // Must run before onResume, since the permission check and the dialogs read this field.
        this.activity = this;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first share, and the onResume that
        // follows would route stale data.
        setIntent(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            boolean cameraAllowed = true;
            boolean micAllowed = true;
            boolean readStorageAllowed = true;
            boolean writeStorageAllowed = true;
            // An empty result, as from a cancelled request, is ignored.
            if (grantResults.length > 0) {
                // A permission is marked refused only when it is one of the four and its result is
                // PERMISSION_DENIED; any other entry is ignored.
                for (int i = 0; i < permissions.length; i++) {

                    if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        cameraAllowed = false;
                    }
                    else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        micAllowed = false;
                    }
                    else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        readStorageAllowed = false;
                    }
                    else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        writeStorageAllowed = false;
                    }
                }

                // Only when all four are allowed does it go on, with the text path for the current
                // intent.
                if (cameraAllowed && micAllowed && readStorageAllowed && writeStorageAllowed) {
                    handleTextShare(getIntent());
                } else {
                    // The refusal dialog cannot be cancelled; OK dismisses it and opens
                    // MyPostActivity, which also finishes this screen.
                    StringBuilder permissionDeniedMsg = new StringBuilder("");
                    permissionDeniedMsg.append(getResources().getString(R.string.cannot_proceed_without_permissions));

                    AlertDialog.Builder alertDialogB = new AlertDialog.Builder(activity, R.style.MyThemeDialog);
                    alertDialogB.setCancelable(false);
                    alertDialogB.setMessage(permissionDeniedMsg);

                    alertDialogB.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    permissionDialog.dismiss();

                                    openMyPosts();
                                }


                            });

                    // Kept in the field so that onResume sees it as non-null and does not route
                    // the intent again behind the dialog.
                    permissionDialog = alertDialogB.create();


                    permissionDialog.show();


                }

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A share handed on from the permission result has finished this screen already; a refused
        // permission leaves it to the dialog that says it cannot go on.
        if (!isFinishing() && permissionDialog == null) handleIncomingIntent();


    }

}
