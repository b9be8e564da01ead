/*
 * Resumes pending post uploads and clears temporary files once nothing is left to upload. For an
 * intent with extras it reads the saved posts, reschedules eligible video posts and queues the
 * other posts. If neither upload service is running and no posts were saved, it empties the TEMP
 * folder and deletes every file listed in the file-list preference. After one pass the service
 * stops itself, unless the intent was null.
 */
package com.welderex.utils.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class InvokerService extends Service {

	/**
	 * Only assigned here, so onStartCommand always returns START_NOT_STICKY.
	 */
	private boolean restart = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		WelderexHelper.enableService(InvokerService.class.getName());
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		WelderexHelper.disableService(InvokerService.class.getName());
		super.onDestroy();
	}

	protected void handleIntent(Intent intent) {
		WelderexHelper.enableService(InvokerService.class.getName());
		if (null == intent) {
			return;
		}
		final Bundle extras = intent.getExtras();
		if (null != extras) {

			SharedPreferences pref = AppUtils.getAppContext(this).getSharedPreferences(PostManager.postManagerKey, MODE_PRIVATE);
			ArrayList<PostContent> posts = PostManager.getPosts(pref);
			boolean isUploadEmpty = true;
			if (null != posts) {
				synchronized (posts) {
					for (int i = 0; i < posts.size(); i++) {
						PostContent pc = posts.get(i);
						if ("video".equalsIgnoreCase(pc.getDescription())) {
							// Matches unpublished videos, and published ones that are neither
							// hidden nor disabled; e.g. a published hidden video is left as it is.
							if (!pc.isPublished() || (pc.isPublished() && !pc.isHidden() && pc.isEnabled())) {
								pc.setUploading(false);
								WelderexHelper.scheduleUpload(pc, this);
							}
						} else {
							// Non-video posts are queued only when UploadImageService is not
							// already running.
							if (!WelderexHelper.isServiceRunning(UploadImageService.class.getName(), getApplicationContext())) {
								WelderexHelper.queueUpload(pc, this);
							}
						}
						// Any saved post, even one that was skipped, counts as pending and blocks
						// the cleanup below.
						isUploadEmpty = false;
					}
				}
			}
			if (!WelderexHelper.isServiceRunning(UploadVideoService.class.getName(), this) &&
					!WelderexHelper.isServiceRunning(UploadImageService.class.getName(), this)) {
				if (isUploadEmpty) {
					WelderexHelper.clearExternalFolder(this, "TEMP");
					Context context = AppUtils.getAppContext(this);
					SharedPreferences preferences = context.getSharedPreferences(AppUtils.fileListPrefsName, MODE_PRIVATE);
					try {
						// A missing key gives null, and then nothing is deleted.
						Set<String> fileList = preferences.getStringSet(AppUtils.fileListPrefsName, null);
						if (null != fileList) {
							synchronized (fileList) {
								for (String f : fileList) {
									try {
										File file = new File(f);
										// A failure on one file is swallowed so that the remaining
										// files are still deleted.
										WelderexHelper.deleteAndUnregister(this, file);
									} catch (Exception ignored) {

									}
								}
							}
						}
					} catch (Exception ignored) {
					}
				}
			}
		}
		// Also reached when the extras are null, so such an intent just stops the service.
		WelderexHelper.disableService(InvokerService.class.getName());
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return restart ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
	}
}
