/*
 * Lets the user view and edit their profile: user name, display name, about-me text and profile
 * picture. The edit button toggles between a read-only mode and an edit mode. Saving runs a
 * callback chain: validateInputs, then checkUserName, then checkProfileName (each asks the server
 * only when the name changed), then submitDescription, and finally onDetailsSaved. Settings live
 * in a SettingDTO that is stored as JSON under "SettingDTO" in the "Settings" preferences, and
 * onDestroy writes them again. A new picture arrives through ProfileImageFragment or through a
 * local "PROFILEPICUPLOAD" broadcast; showProfilePic normalises and loads its URL, and
 * saveSettings pushes it into the cached feed threads on a background task.
 */
package com.welderex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.net.toolbox.StringRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.welderex.api.ProfileApi2;
import com.welderex.custom.CustomEditText;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.service.CustomHeaderRequest;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class ProfileEditActivity extends MyFeedsReplyActivity implements View.OnClickListener{
	
	
	/**
	 * Tags both the Volley requests and the ProfileApi2 calls, so all requests from this screen
	 * share one tag.
	 */
	private static final String TAG = ProfileEditActivity.class.getName();
	private SimpleDraweeView profilePicView;
	private CustomEditText usernameField;
	private CustomEditText profileNameField;
	private CustomEditText aboutMeField;
	private ProgressBar descLoadingBar;
	private ProgressBar photoLoadingBar;
	private RelativeLayout descDisplayLayout;
	private RelativeLayout descEditLayout;
	private TextView descriptionText;
	private Button editButton;
	/**
	 * Filled by loadSettings and replaced by WelderexHelper.getSettings in saveSettings and
	 * onDetailsSaved. The name-check error paths read it to restore the previously stored name.
	 */
	private SettingDTO settings = null;
	/**
	 * checkUserName sets this to the typed user name, URL-encoded only when it changed, and nulls
	 * it when the server says the name is taken. saveSettings writes the user name only while this
	 * is non-null.
	 */
	private String encodedUserName = null;
	/**
	 * Latest profile picture URL or path. Each saveSettings call stores it and starts a
	 * ProfilePicTask while it is non-null.
	 */
	private String pendingPicUrl = null;
	private FragmentActivity hostActivity;
	private ProfileImageFragment profileFragment = null;
	/**
	 * While true, taps on the picture or the edit-picture button fall through to the
	 * wait-for-upload toast in onClick.
	 */
	private boolean uploadingPhoto = false;
	/**
	 * Set when the first requested permission is granted. onPostResume then opens the picker
	 * fragment, after the activity has fully resumed.
	 */
	private boolean pendingRestoreFragment = false;
	private AlertDialog permissionDialog = null;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private int permissionRequestCode = 253;
	/**
	 * Parallel to permissionNames: checkPermissions fills both in the same order, so index i of
	 * each refers to the same permission.
	 */
	private List<String> permissionsToRequest = new ArrayList<String>();
	private List<String> permissionNames = new ArrayList<String>();
	private WelderexDatabaseHelper threadDatabase;
	/**
	 * When set, showProfilePic builds its placeholder from this local file instead of the blank
	 * profile drawable.
	 */
	private String localPicPath = null;
	/**
	 * This flag and userNameChecked are reset by validateInputs and set once each name check
	 * passes. The description request finishes the save only when both are true.
	 */
	private boolean profileNameChecked = false;
	private boolean userNameChecked = false;
	/**
	 * This value and originalProfileName are captured when edit mode starts. A name equal to its
	 * original skips the server availability check.
	 */
	String originalUserName = null;
	String originalProfileName = "";
	String aboutMeDraft;
	/**
	 * Static, so the value is shared by every instance of this activity. It is set from the
	 * description dialog or from the shown description, and updateDescription sends it.
	 */
	private static String pendingDescription = null;
	boolean editingDescription;
	String descriptionValue;
	private boolean descriptionSaved;

	/**
	 * Sends pendingDescription to the server and shows the response message, or a fixed toast on
	 * error. The text is first Java-escaped and then URL-encoded. For example, "a", newline, "b"
	 * becomes "a\nb" with a literal backslash, and that becomes "a%5Cnb". showDescriptionDialog
	 * only calls this after storing non-empty text.
	 */
	private void updateDescription() {
		ProfileApi2 profileApi = new ProfileApi2(TAG){

			@Override
			public void onError() {
				AppUtils.showLongToast("Description not updated", hostActivity);
			}

			@Override
			public void onDataLoaded(Object result) {
				AppUtils.showLongToast(((ApiResponse) result).getMsg(), hostActivity);
			}

			@Override
			protected void showLoading() {
			}

			@Override
			protected void hideLoading() {
			}
		};
		// The single-argument URLEncoder.encode uses the platform default charset.
		profileApi.setUserDescription(AppUtils.userPrefix,URLEncoder.encode(StringEscapeUtils.escapeJava(pendingDescription)));
	}

	/**
	 * Makes the container visible and adds a new ProfileImageFragment under the tag "PROFILE_TAG",
	 * placed on the back stack. executePendingTransactions runs the commit right away, so the
	 * fragment is attached before this returns. popProfileFragment looks it up by the same tag.
	 */
	private void showProfileFragment() {
		((RelativeLayout)hostActivity.findViewById(R.id.profile_edit_screen)).setVisibility(View.VISIBLE);
		profileFragment = new ProfileImageFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.add(R.id.profile_edit_screen, profileFragment, "PROFILE_TAG");
			ft.addToBackStack("PROFILE_TAG");
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Counterpart of registerPicReceiver. Clearing receiverRegistered lets a later
	 * registerPicReceiver call register again.
	 */
	private void unregisterPicReceiver(){
		LocalBroadcastManager.getInstance(hostActivity.getApplicationContext()).unregisterReceiver(picUploadReceiver);
		Application.resetCounters();
		receiverRegistered = false;
	}

	/**
	 * Builds a circular image hierarchy with a 6-pixel light-gray border and uses the file at
	 * filePath as the placeholder. inSampleSize 2 halves each dimension: a 2000x1500 file decodes
	 * to 1000x750, a quarter of the pixels. The placeholder is stretched with FIT_XY, while the
	 * final image uses FIT_CENTER.
	 */
	private GenericDraweeHierarchy buildHierarchyFromFile(Context context, String filePath){
		RoundingParams rp = new RoundingParams();
		rp.setRoundAsCircle(true);
		rp.setBorder(context.getResources().getColor(R.color.gray_light), 6f);
		rp.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
		BitmapDrawable bmpDrawable = new BitmapDrawable(this.getResources(), bitmap);
		GenericDraweeHierarchyBuilder hb = new GenericDraweeHierarchyBuilder(context.getResources());
		hb.setRoundingParams(rp);
		hb.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
		hb.setPlaceholderImage(bmpDrawable,ScalingUtils.ScaleType.FIT_XY );
		return hb.build();
	}

	/**
	 * Passing the view's current controller as the old controller lets Fresco reuse it rather than
	 * build a fresh one. Auto-play starts animated images as soon as they load.
	 */
	private DraweeController buildController(SimpleDraweeView view,Uri uri){
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
		PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
		PipelineDraweeControllerBuilder controllerWithRequest = controller.setImageRequest(request);
		controllerWithRequest.setAutoPlayAnimations(true);
		PipelineDraweeControllerBuilder controllerWithOldController = controllerWithRequest.setOldController(view.getController());
		return controllerWithOldController.build();
	}

	/**
	 * Shows a non-cancelable dialog listing the missing permissions joined by " , ", for example
	 * "Camera , Microphone". The positive button asks for the permissions again when the system
	 * reports a rationale for any of them, or when the stored "Camera" flag is true. Otherwise it
	 * opens the app's settings screen. The negative button only dismisses the dialog.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void showPermissionDialog(final Context context) {


		// This local copy is used only to dismiss any dialog still showing. The button listeners
		// read the field instead, which is reassigned to the new dialog before it is shown.
		final AlertDialog permissionDialog = this.permissionDialog;
		if(permissionDialog != null){
			permissionDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyThemeDialog);
		String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
		boolean showReqRationale = false;
		if(permissions!=null&&permissions.length>0){
			for (int i = 0; i < permissions.length ; i++) {
				if(shouldShowRequestPermissionRationale(permissions[i])){
					showReqRationale = true;
					break;
				}
				
			}
			
		}
		if(!showReqRationale){
			showReqRationale = WelderexHelper.getPermissionGranted( context, "Camera");
		}
		String permString = "";
		for (int i = 0; i < permissionNames.size(); i++) {
			if("".equals(permString)){
				permString = permissionNames.get(i);
			}
			else {
				permString += " , " + permissionNames.get(i);
			}
			
		}
		builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + permString + " " + getResources().getString(R.string.permissions_to_work_properly));
		builder.setCancelable(false);
		builder.setNegativeButton(getResources().getString(R.string.exit), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(ProfileEditActivity.this.permissionDialog != null){
					ProfileEditActivity.this.permissionDialog.dismiss();
				}
			}
		});
		Resources rez = getResources();
		DialogInterface.OnClickListener positiveListener;
		String positiveButtonTest;
		if(showReqRationale){
			positiveButtonTest = rez.getString(R.string.grant_permissions);
			positiveListener = new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if(ProfileEditActivity.this.permissionDialog != null){
						ProfileEditActivity.this.permissionDialog.dismiss();
					}
					// The lists are copied before being cleared, so the request still carries
					// every missing permission and the next checkPermissions call starts empty.
					String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
					permissionsToRequest.clear();
					permissionNames.clear();
					requestPermissions(permissions,permissionRequestCode);
					// Clears the stored "Camera" flag. Unless the system reports a rationale
					// again, the next dialog therefore offers the settings screen.
					WelderexHelper.setPermissionGranted( ProfileEditActivity.this.permissionDialog.getContext(), "Camera",false);
				}
			};
		}
		else {
			positiveButtonTest = rez.getString(R.string.open_settings);
			positiveListener = new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(ProfileEditActivity.this.permissionDialog != null){
						ProfileEditActivity.this.permissionDialog.dismiss();
					}
					openAppSettings();
				}
			};
		}
		builder.setPositiveButton(positiveButtonTest, positiveListener);
		this.permissionDialog = builder.create();
		this.permissionDialog.show();
	}

	/**
	 * Shows the generic save-failed message through showErrorAndEnable.
	 */
	private void showSaveFailed(Button editButton){
		String errorMsg = getResources().getString(R.string.details_cannot_be_saved_now);
		showErrorAndEnable(editButton,errorMsg);
	}

	/**
	 * Re-enables all three fields and the button so the user can retry. The button's tag stays 1,
	 * so the next click runs validation again instead of re-entering edit mode.
	 */
	private void showErrorAndEnable(Button editButton,String errorMsg){
		Toast.makeText(hostActivity, errorMsg, Toast.LENGTH_LONG).show();
		profileNameField.setEnabled(true);
		usernameField.setEnabled(true);
		aboutMeField.setEnabled(true);
		editButton.setEnabled(true);
	}

	/**
	 * Opens a full-screen, transparent, top-aligned description dialog. Only Save or Cancel can
	 * close it, because it is not cancelable. Edit mode pre-fills it with descriptionValue; add
	 * mode starts empty. Save with empty text shows a toast and leaves the dialog open. Otherwise
	 * it stores the text, refreshes the shown description and sends it to the server.
	 */
	private void showDescriptionDialog(boolean edit,String currentDescription){
		final Dialog dialog = new Dialog(hostActivity);
		dialog.setContentView(R.layout.custom_dialog_author_desc);
		dialog.setTitle("");
		TextView dialogHeading = (TextView) dialog.findViewById(R.id.tv_heading);
		final EditText editText = (EditText) dialog.findViewById(R.id.et_author_desc);
		Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		if(edit){
			dialogHeading.setText(getResources().getString(R.string.edit_author_description));
			editText.setText(descriptionValue);
		}
		else{
			dialogHeading.setText(getResources().getString(R.string.add_author_description));
			editText.setText("");
		}
		final InputMethodManager imm = (InputMethodManager)hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String desc = editText.getText().toString();
				if(!TextUtils.isEmpty(desc)){
					pendingDescription = desc;
					updateDescriptionView();
					updateDescription();
					// toggleSoftInput flips the keyboard's current state, so here it hides the
					// keyboard opened for the text field.
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					dialog.dismiss();
				}
				else{
					AppUtils.showLongToast(getResources().getString(R.string.desc_cannot_be_empty),hostActivity);
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				dialog.dismiss();
			}
		});
		editText.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Same circular, bordered hierarchy as buildHierarchyFromFile, but with the blank profile
	 * picture drawable as the placeholder.
	 */
	private GenericDraweeHierarchy buildDefaultHierarchy(final Context context){
		RoundingParams rp = new RoundingParams();
		rp.setRoundAsCircle(true);
		rp.setBorder(context.getResources().getColor(R.color.gray_light), 6f);
		rp.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
		Drawable drawable = context.getResources().getDrawable(R.drawable.blank_profile_picture);
		GenericDraweeHierarchyBuilder hb = new GenericDraweeHierarchyBuilder(context.getResources());
		hb.setRoundingParams(rp);
		hb.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
		hb.setPlaceholderImage(drawable,ScalingUtils.ScaleType.FIT_XY );
		return hb.build();
	}

	/**
	 * Leaves edit mode and stores the saved values both through WelderexHelper and as JSON under
	 * "SettingDTO".
	 */
	private void onDetailsSaved(Button editButton) {
		Toast toast = Toast.makeText(
				hostActivity, getResources().getString(R.string.details_saved), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		// Tag 0 puts the edit button back into its enter-edit-mode role.
		editButton.setTag(0);
		editButton.setText(getResources().getString(R.string.edit));
		editButton.setEnabled(true);
		profileNameField.setEnabled(false);
		usernameField.setEnabled(false);
		aboutMeField.setEnabled(false);
		// Reloads the stored settings before applying the field values, so stored fields not
		// edited here are kept.
		settings = WelderexHelper.getSettings(hostActivity);
		settings.setUserName(usernameField.getText().toString());
		settings.setProfileName(profileNameField.getText().toString());
		// The about-me text is stored Java-escaped. loadSettings reverses this with
		// decodeUnicodeEscapes when it shows the text.
		settings.setAboutMe(StringEscapeUtils.escapeJava(aboutMeField.getText().toString()));
		WelderexHelper.saveSettings(settings, hostActivity);
		final SharedPreferences preferences = hostActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String json = new Gson().toJson(settings);
		WelderexHelper.putStringSafely(preferences,"SettingDTO",json);
		profileNameField.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.transparent));
		usernameField.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.transparent));
		aboutMeField.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.transparent));
		AppUtils.settingsChanged = true;
	}

	/**
	 * Third step of the save chain. The about-me text is Java-escaped, URL-encoded, then passed
	 * through escapeJava again. URL-encoded output holds only ASCII letters, digits and "%.-*_+",
	 * so that second pass changes nothing. A failed request or a response without success shows
	 * the error and re-enables editing.
	 */
	private void submitDescription(final Button editButton){
		String aboutMe = StringEscapeUtils.escapeJava(aboutMeField.getText().toString());
		if(aboutMe!=null){
			String encodedDesc = URLEncoder.encode(aboutMe);
			editButton.setEnabled(false);
			ProfileApi2 profileApi = new ProfileApi2(TAG) {
				@Override
				public void onError() {
					showErrorAndEnable(editButton, getResources().getString(R.string.author_desc_could_not_be_saved));
				}

				@Override
				public void onDataLoaded(Object result) {
					ApiResponse resp = (ApiResponse)result;
					if(resp.getSuccess()){
						descriptionSaved = true;
						// This callback is only reached after both name checks passed, so both
						// flags are normally true here and the save completes.
						if(userNameChecked && profileNameChecked){
							onDetailsSaved(editButton);
						}
					}
					else{
						showErrorAndEnable(editButton, getResources().getString(R.string.author_desc_could_not_be_saved));
					}
				}

				@Override
				protected void showLoading() {
				}

				@Override
				protected void hideLoading() {
				}
			};
			profileApi.setUserDescription(AppUtils.userPrefix,StringEscapeUtils.escapeJava(encodedDesc));
		}
	}

	/**
	 * Second step of the save chain. An empty profile name stops the chain silently. An unchanged
	 * name skips the server and goes straight to submitDescription. A changed name, for example
	 * "Jo Doe" sent as "Jo+Doe", triggers a GET. Any response counts as available, while an HTTP
	 * error shows "not available" and restores the stored profile name.
	 */
	private void checkProfileName(final Button editButton) {
		String profileName = profileNameField.getText().toString();
		if(!TextUtils.isEmpty(profileName)){
			if(!profileName.equals(originalProfileName)){
				String encodedProfileName = URLEncoder.encode(profileName);
				editButton.setEnabled(false);
				String postUrl ="https://social-app.example/api/profileapi/displayname?client=android&uId=" + AppUtils.userPrefix
						+ "&displayname=" + encodedProfileName;
				StringRequest profileNameRequest = new StringRequest(Request.Method.GET, postUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								ProfileEditActivity.this.profileNameChecked = true;
								submitDescription(editButton);
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showErrorAndEnable(editButton, getResources().getString(R.string.profilename_not_available));
						String fallbackName = ProfileEditActivity.this.settings.getProfileName();
						if(fallbackName !=null){
							profileNameField.setText(fallbackName);
						}
						error.printStackTrace();
					}
				});
				Application.addRequestWithTag(profileNameRequest, TAG);
			}
			else{
				profileNameChecked = true;
				submitDescription(editButton);
			}
		}
	}

	/**
	 * First step of the save chain. It resets both check flags and stops with a toast if the user
	 * name or the profile name is empty. Otherwise it starts the user name check.
	 */
	private void validateInputs(final Button editButton){
		profileNameChecked = false;
		userNameChecked = false;
		String userName = usernameField.getText().toString();
		String profileName = profileNameField.getText().toString();
		String desc = aboutMeField.getText().toString();
		if(org.apache.commons.lang3.StringUtils.isEmpty(userName)){
			AppUtils.showLongToast(getResources().getString(R.string.user_name_cannot_be_empty),hostActivity);
		}
		else if(org.apache.commons.lang3.StringUtils.isEmpty(profileName)){
			AppUtils.showLongToast(getResources().getString(R.string.profile_name_cannot_be_empty),hostActivity);
		}
		else {
			checkUserName(editButton);
		}
	}

	/**
	 * Checks the user name, skipping the server when it equals originalUserName. A changed name is
	 * URL-encoded and sent by GET; the JSON reply's boolean "success" decides availability. If the
	 * name is taken, the stored name is restored and encodedUserName is nulled, so saveSettings
	 * will not write it. A reply that cannot be parsed, or a network error, shows the save-failed
	 * message. A null or empty reply only re-enables the button.
	 */
	private  void checkUserName(final Button editButton) {
		encodedUserName = usernameField.getText().toString();
		if(!TextUtils.isEmpty(encodedUserName)){
			if(!encodedUserName.equals(originalUserName)){
				encodedUserName = URLEncoder.encode(encodedUserName);
				editButton.setEnabled(false);
				String postUrl ="https://social-app.example/api/profileapi/username?client=android&uId=" + AppUtils.userPrefix
				+ "&username=" + encodedUserName;

				CustomHeaderRequest userNameRequest = new CustomHeaderRequest(Request.Method.GET, postUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								// Re-enabled on every response, before the reply is parsed.
								editButton.setEnabled(true);
								if(response!=null && !response.equals("")){
									try{
										boolean userNameFree = WelderexHelper.parseJsonObject(response).get("success").getAsBoolean();
										if(userNameFree){
											userNameChecked = true;
											checkProfileName(editButton);
										}
										else{
											showErrorAndEnable(editButton, getResources().getString(R.string.username_not_available));
											encodedUserName = null;
											String fallbackUserName = settings.getUserName();
											if(fallbackUserName !=null){
												usernameField.setText(fallbackUserName);
											}
										}
									}
									catch(Exception e){
										e.printStackTrace();
										showSaveFailed(editButton);
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showSaveFailed(editButton);
							}
						},null);
				Application.addRequestWithTag(userNameRequest, TAG);
			}
			else{
				userNameChecked = true;
				checkProfileName(editButton);
			}
		}
	}

	// Rewrites a stored picture path into a full profile image URL; facebook URLs are kept as they are.
	private static String normalizePicUrl(String finalMediaUrl){
		String normalizedPicPath = finalMediaUrl;
		if(!finalMediaUrl.contains("facebook")){
			// A path without "userprofileimg" is rebuilt from its last segment under the
			// profile-image base. For example, "/storage/x/pic.jpg" becomes the base URL followed
			// by "pic.jpg".
			if(!finalMediaUrl.contains("userprofileimg")){
				String[] pieces = finalMediaUrl.split("/");
				String fileName = pieces[pieces.length-1];
				String baseUrl = "https://social-app.example//userprofileimg/" + fileName;
				normalizedPicPath = baseUrl;
			}
			// When "data" occurs at least twice, only the text after its last occurrence is kept,
			// prefixed with "/userprofileimg".
			String[] dataParts = normalizedPicPath.split("data");
			if(dataParts.length > 2){
				String pieceToUse = dataParts[dataParts.length-1];
				normalizedPicPath = "/userprofileimg" + pieceToUse;
			}
			normalizedPicPath = normalizedPicPath.replace("//", "/");
			normalizedPicPath = normalizedPicPath.replace("http:/", "http://");
			normalizedPicPath = normalizedPicPath.replace("https:/", "https://");
		}
		return normalizedPicPath;
	}

	/**
	 * When edit is true, the display layout is shown and the edit layout hidden; otherwise the
	 * reverse. If either layout is null, nothing changes.
	 */
	private void setDescriptionMode(boolean edit){
		if(descDisplayLayout!= null && descEditLayout !=null){
			if(edit){
				descDisplayLayout.setVisibility(View.VISIBLE);
				descEditLayout.setVisibility(View.GONE);
			}
			else{
				descDisplayLayout.setVisibility(View.GONE);
				descEditLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Guards registerPicReceiver so repeated onResume calls register the receiver only once.
	 */
	private boolean receiverRegistered = false;
	private BroadcastReceiver picUploadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "UNIQUEID" (a failed upload) only ends the uploading state. The
			// extra is treated as the uploaded picture's path or URL.
			String uniqueId = intent.getStringExtra("UNIQUEID");
			if(uniqueId!= null){
				Application.isDebugBuild = true;
				showProfilePic(uniqueId, true);
			}
			// Runs for every broadcast, so the uploading state and its progress bar always end
			// here.
			setPhotoUploading(false);
		}
	};

	/**
	 * Runs on ProfilePicTask's background thread. Every cached feed thread whose page id equals
	 * the user's id gets the new picture path, and so does its latest stored copy in the "Threads"
	 * table. The list is then written back. AppUtils.userPrefix must parse as an int. A null
	 * thread list leaves everything unchanged.
	 */
	private void updateThreadPics(String path){
		if(threadDatabase == null){
			threadDatabase = Application.getDatabase();
		}
		List<ThumbnailItem> threads = Application.getFeedThreads();
		if(threads != null){
			int myUserId = Integer.parseInt(AppUtils.userPrefix);
			for (ThumbnailItem thread : threads) {
				if(thread.getPageId() == myUserId){
					thread.setPlayerInfo(path);
					ThumbnailItem savedThread = threadDatabase.findLatestThread(thread.getEid(),"Threads");
					if(savedThread !=null){
						savedThread.setPlayerInfo(path);
						threadDatabase.saveThreadIfPresent(savedThread, "Threads");
					}
				}
			}
			Application.setFeedThreads(threads);
		}
	}

	/**
	 * bindViews must run before loadSettings, because it sets hostActivity and the fields that
	 * loadSettings reads and fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);
		bindViews();
		loadSettings();
	}

	/**
	 * Saves the current field values one last time, then unregisters the picture receiver. This is
	 * skipped if bindViews never set hostActivity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(hostActivity!=null){
			saveSettings(hostActivity, true);
			unregisterPicReceiver();
		}
	}

	/**
	 * Opens the picker fragment deferred by onRequestPermissionsResult, then clears the request so
	 * it happens only once.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(pendingRestoreFragment){
			showProfileFragment();
			pendingRestoreFragment = false;
		}
	}

	/**
	 * Only grantResults[0], the first permission requested, decides whether the picker opens. For
	 * example, Camera granted with storage denied still opens it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == permissionRequestCode){
			if(grantResults.length>0&& grantResults[0]== PackageManager.PERMISSION_GRANTED ){
				pendingRestoreFragment = true;
			}
		}
	}

	/**
	 * Returns true below API 23, where permissions are granted at install time. Otherwise it
	 * rebuilds both lists, always in the order Camera, Write Storage, Read Storage, Microphone,
	 * and returns true only when none are missing.
	 */
	private boolean checkPermissions(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		permissionsToRequest.clear();
		permissionNames.clear();
		Context context = this.getApplicationContext();
		int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readExternalStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		int audioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);

		if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add( Manifest.permission.CAMERA);
			permissionNames.add("Camera");

		}
		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permissionNames.add("Write Storage");
		}
		if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add( Manifest.permission.READ_EXTERNAL_STORAGE);
			permissionNames.add("Read Storage");
		}
		if (audioPermission != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add( Manifest.permission.RECORD_AUDIO);
			permissionNames.add("Microphone");
		}
		return permissionsToRequest.isEmpty();
	}

	/**
	 * Opens the picker when every permission is held; otherwise it shows the dialog for the
	 * missing ones.
	 */
	private void pickProfilePhoto() {
		if(checkPermissions()){
			showProfileFragment();
		}
		else if(!permissionsToRequest.isEmpty() ){
			showPermissionDialog(hostActivity);
		}
	}

	/**
	 * Fetches the description from the server; loadSettings calls this only when no about-me text
	 * is stored. hideLoading is empty, so both callbacks hide the progress bar themselves. The
	 * field is filled only on success with a non-null message, after unicode escapes are decoded.
	 */
	private void loadDescription() {
		ProfileApi2 profileApi = new ProfileApi2(TAG){

			@Override
			public void onError() {
				descLoadingBar.setVisibility(View.GONE);
				final String error = getResources().getString(
				        R.string.failed_to_retrieve_author_description);
				AppUtils.showLongToast(error,
				                hostActivity);
			}

			@Override
			public void onDataLoaded(Object result) {
				descLoadingBar.setVisibility(View.GONE);
				ApiResponse descResp = (ApiResponse) result;
				boolean success = descResp.getSuccess();
				String desc = descResp.getMsg();
				if(success && desc!=null){
					WelderexHelper.identity(desc);
					aboutMeField.setText(WelderexHelper.decodeUnicodeEscapes(desc));
				}
			}

			@Override
			protected void showLoading() {
				descLoadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected void hideLoading() {
			}
		};
		profileApi.loadUserDescription(AppUtils.userPrefix);
	}

	/**
	 * Opens this app's details page in system settings, using request code 849.
	 */
	private void openAppSettings(){
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 849);
	}

	/**
	 * Must run first, because it sets hostActivity, which most other methods use. A null or 0 tag
	 * on the edit button means read mode. Clicking it then snapshots the current values, sets the
	 * tag to 1, relabels the button "Save", and enables the fields with an edit background. With
	 * tag 1, a click starts validation.
	 */
	private void bindViews() {
		hostActivity = this;
		((TextView)findViewById(R.id.btn_back)).setOnClickListener(this);
		profilePicView = (SimpleDraweeView)findViewById(R.id.iv_profile);
		profilePicView.setOnClickListener(this);
		((TextView)findViewById(R.id.btn_edit_profile_pic)).setOnClickListener(this);
		descLoadingBar = (ProgressBar)findViewById(R.id.pbar_desc_loading);
		usernameField = (CustomEditText) findViewById(R.id.et_profileName);
		profileNameField = (CustomEditText) findViewById(R.id.et_username);
		aboutMeField = (CustomEditText) findViewById(R.id.et_author_description);
        editButton = (Button) findViewById(R.id.edit_profile);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Integer tag = (Integer) editButton.getTag();
                if(tag == null || (tag!=null && tag == 0)){
                    originalUserName = usernameField.getText().toString();
                    originalProfileName = profileNameField.getText().toString();
                    aboutMeDraft =  aboutMeField.getText().toString();
                    editButton.setTag(1);
                    editButton.setText(getResources().getString(R.string.save));
                    profileNameField.setEnabled(true);
                    usernameField.setEnabled(true);
                    aboutMeField.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        profileNameField.setBackground(hostActivity.getDrawable(R.drawable.edittext_bg));
                        usernameField.setBackground(hostActivity.getDrawable(R.drawable.edittext_bg));
                        aboutMeField.setBackground(hostActivity.getDrawable(R.drawable.edittext_bg));
                    }
                    else{
                        profileNameField.setBackground(ContextCompat.getDrawable(hostActivity,R.drawable.edittext_bg));
                        usernameField.setBackground(ContextCompat.getDrawable(hostActivity,R.drawable.edittext_bg));
                        aboutMeField.setBackground(ContextCompat.getDrawable(hostActivity,R.drawable.edittext_bg));
                    }
                }
                else {
                    validateInputs(editButton);
                }
            }
        });
        photoLoadingBar = (ProgressBar)findViewById(R.id.photo_loading_progressbar);
	}

	/**
	 * Listens on the local broadcast manager, via the application context, for "PROFILEPICUPLOAD".
	 * The flag keeps repeated calls from registering twice.
	 */
	private void registerPicReceiver(){
		if(!receiverRegistered){
			LocalBroadcastManager.getInstance(hostActivity.getApplicationContext()).registerReceiver(picUploadReceiver,
					new IntentFilter("PROFILEPICUPLOAD"));
			receiverRegistered = true;
			Application.clearSession();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerPicReceiver();
	}

	/**
	 * Keeps the uploading flag and the photo progress bar in step.
	 */
	public void setPhotoUploading(boolean uploading) {
		uploadingPhoto = uploading;
		photoLoadingBar.setVisibility(uploadingPhoto ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes taps by view id. Every branch returns, except a picture or edit-picture tap while a
	 * photo is uploading. Those two fall through to the wait-for-upload toast at the end.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btn_back){
			finish();
			return;
		}
		else if(v.getId() == R.id.iv_profile){
			if(!uploadingPhoto){
				String url = com.welderex.utils.media.MediaUtils.buildImageUrl(settings.getProfPicURL(), true);
				if(url.startsWith("https://https:/www")){
					url = url.replace("https://https:/www", "https://www");
				}
				AppLog.verbose("DEBUG", url);
				Intent intent = new Intent(hostActivity,ImageViewFloatingActivity.class);
				intent.putExtra("url",url);
				startActivity(intent);
				return;
			}
		}
		else  if(v.getId() == R.id.btn_edit_profile_pic){
			if(!uploadingPhoto){
				// Deletes the external profile-picture folder asynchronously before the picker
				// opens.
				WelderexHelper.deleteExternalFileAsync(hostActivity,"Welderex/HootImages/Profilepic");
				pickProfilePhoto();
				return;
			}
		}
		else if(v.getId() == R.id.btn_post_desc){
			editingDescription = false;
			descriptionValue = null;
			showDescriptionDialog(editingDescription, descriptionValue);
			return;
		}
		else if(v.getId() == R.id.btn_edit_desc){
			editingDescription = true;
			// Seeds both the pending text and the dialog's pre-fill with the description currently
			// shown.
			pendingDescription = descriptionText.getText().toString();
			descriptionValue = pendingDescription;
			showDescriptionDialog(editingDescription, descriptionValue);
			return;
		}
		else {
			return;
		}
		AppUtils.showLongToast(getResources().getString(R.string.wait_till_photo_uploads),hostActivity);
	}

	/**
	 * Removes the picker fragment found under "PROFILE_TAG", with a slide animation. If the
	 * fragment reports a changed image, its path becomes the pending picture URL, which the next
	 * saveSettings stores. Returns true when a fragment was found and removed, and false when none
	 * exists.
	 */
	public boolean popProfileFragment() {
		FragmentActivity activity = hostActivity;
		((RelativeLayout)activity.findViewById(R.id.profile_edit_screen)).setOnTouchListener(null);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		ProfileImageFragment removalFragment = (ProfileImageFragment)fragmentManager.findFragmentByTag("PROFILE_TAG");
		profileFragment = removalFragment;
		if (profileFragment != null && profileFragment.isImageChanged()) {
			setPendingPicUrl(profileFragment.getImagePath());
		}
		if(profileFragment != null){

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out);
			ft.remove(profileFragment);
			ft.commit();

			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Restores the fields from the stored JSON; a missing or empty value gives a fresh SettingDTO.
	 * The picture is shown only when its URL starts with "http". Stored about-me text is unescaped
	 * into the field, and a null value fetches it from the server instead.
	 */
	public void loadSettings(){
		String settingsJson = WelderexHelper.getPrefString("Settings","SettingDTO",hostActivity);
		if(settingsJson!=null&&!settingsJson.equals("")){
			settings = new Gson().fromJson(settingsJson, SettingDTO.class);
			if(settings!=null){
				String username = settings.getUserName();
				if(username!=null){
					WelderexHelper.identity(username);
					usernameField.setText(username);
				}

				String profileName = settings.getProfileName();
				if(profileName!=null){
					WelderexHelper.identity(profileName);
					profileNameField.setText(profileName);
				}

				String picPath = settings.getProfPicURL();
				if(picPath!=null && picPath.startsWith("http")){
					// showProfilePic also calls saveSettings, so loading a stored picture writes
					// the settings back right away.
					showProfilePic(picPath, false);
				}
				String aboutMe = settings.getAboutMe();
				if(aboutMe!=null){
					WelderexHelper.identity(aboutMe);
					aboutMeField.setText(WelderexHelper.decodeUnicodeEscapes(aboutMe));
				}
				else{
					loadDescription();
				}
				boolean isPro = settings.isProUser();
			}
		}
		else{
			settings = new SettingDTO();
		}
	}

	/**
	 * Starts from WelderexHelper's settings, or a new SettingDTO, and layers on the current screen
	 * state. The profile name is written only when non-empty. The user name is written only while
	 * encodedUserName is non-null. The picture URL is stored, and the feed threads updated, only
	 * while pendingPicUrl is set. The result is serialized to JSON and settingsChanged is raised.
	 */
	public void saveSettings(Context mActivity,boolean success) {
		SharedPreferences settingJsonPreference = mActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE);

		settings=WelderexHelper.getSettings(hostActivity);
		if(settings==null)
			settings=new SettingDTO();

		String profName = profileNameField.getText().toString();
		if (profName != null && !profName.equals("")) {
			settings.setProfileName(profName);
		}

		if (pendingPicUrl != null) {
			settings.setProfPicURL(pendingPicUrl);
			new ProfilePicTask((ProfileEditActivity) hostActivity).execute(pendingPicUrl);
		}

		String userName = usernameField.getText().toString();
		if (encodedUserName != null) {
			settings.setUserName(userName);
		}

		boolean isQualityHD = AppUtils.videoQualityHD;
		settings.setVideoQualityHD(isQualityHD);

		final String json = new Gson().toJson(settings);
		WelderexHelper.putStringSafely(settingJsonPreference,"SettingDTO",json);
		AppUtils.settingsChanged = true;
	}

	/**
	 * Holds the activity through a weak reference, so the running task does not keep it in memory.
	 * Work is skipped when the activity is gone or finishing.
	 */
	private static class ProfilePicTask extends AsyncTask<String, Void, Void> {

		private WeakReference<ProfileEditActivity> activityReference;

		public ProfilePicTask(ProfileEditActivity context){
			activityReference = new WeakReference<ProfileEditActivity>(context);
		}

		@Override
		protected Void doInBackground(String... params) {
			ProfileEditActivity activity = activityReference.get();

			if(activity!=null && !activity.isFinishing()){
				activity.updateThreadPics(params[0]);
			}
			return null;
		}
	}

	/**
	 * Normalises the URL and strips any existing "?s=200" or "&s=200". URLs on the app's service
	 * host then get the size parameter added back: "?s=200", or "&s=200" when "?t=" is present,
	 * for example "a.jpg?t=5" becomes "a.jpg?t=5&s=200". updateRef is true when called from the
	 * upload broadcast; it hides the upload spinner and evicts cached sizes of the URL.
	 */
	public void showProfilePic(String finalMediaUrl, boolean updateRef){
		finalMediaUrl = normalizePicUrl(finalMediaUrl);
		if(updateRef){
			((RelativeLayout) findViewById(R.id.rl_progress_profile)).setVisibility(View.INVISIBLE);
		}
		finalMediaUrl = finalMediaUrl.replaceAll("\\?s\\=200", "");
		finalMediaUrl = finalMediaUrl.replaceAll("\\&s\\=200", "");
		if(updateRef){
			com.welderex.utils.media.MediaUtils.evictImageSizes(finalMediaUrl);
		}
		if(finalMediaUrl.contains("social-app.example") ){

			if(!finalMediaUrl.contains("?t="))
				finalMediaUrl += "?s=200";
			else
				finalMediaUrl += "&s=200";
		}

		// The hierarchy is picked once, before loading starts, so a local photo chosen earlier
		// becomes the placeholder.
		final GenericDraweeHierarchy hierarchy = (localPicPath != null) ? buildHierarchyFromFile(profilePicView.getContext(), localPicPath)
				: buildDefaultHierarchy(profilePicView.getContext());
		MediaUtils mediaUtils = new MediaUtils(){

			@Override
			public void onImageLoaded(boolean success, Uri uri,int imageType) {
				// Applied whether or not loading succeeded, using whatever URI the loader reports.
				DraweeController controller = buildController(profilePicView, uri);
				profilePicView.setHierarchy(hierarchy);
				profilePicView.setController(controller);
			}
		};
		final Context context = profilePicView.getContext();
		mediaUtils.loadImage(finalMediaUrl, context);
		// Records the URL and saves the settings, which also starts a ProfilePicTask to update the
		// cached feed threads.
		setPendingPicUrl(finalMediaUrl);
		saveSettings(hostActivity,false);
	}

	public void setPendingPicUrl(String path){
		pendingPicUrl = path;
	}

	public void setLocalPicPath(String path){
		localPicPath = path;
	}

	/**
	 * Shows a picked file straight away through a file URI and records its path for later
	 * placeholders. A null or empty path is ignored.
	 */
	public void showLocalPhoto(final String selectedPicPath) {
		if(selectedPicPath!= null && !"".equals(selectedPicPath)){
			File file = new File(selectedPicPath);
			Uri uri = Uri.fromFile(file);
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
			profilePicView.setImageURI(request.getSourceUri());
			setLocalPicPath(selectedPicPath);
		}
	}

	/**
	 * Shows the pending description, unicode-decoded, when it is non-empty. showEmptyView is
	 * passed on to setDescriptionMode, so an empty description calls it with true.
	 */
	public void updateDescriptionView(){
		boolean showEmptyView = false;
		if(pendingDescription !=null && !pendingDescription.equals("")){
			WelderexHelper.identity(pendingDescription);
			descriptionText.setText(WelderexHelper.decodeUnicodeEscapes(pendingDescription));
		}
		else{
			showEmptyView = true;
		}
		setDescriptionMode(showEmptyView);
	}
}
