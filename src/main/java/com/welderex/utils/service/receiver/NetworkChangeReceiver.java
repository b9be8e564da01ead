/*
 * Reacts to connectivity and Wi-Fi state broadcasts by waiting half a second on a Handler. When
 * Wi-Fi or mobile data is then active, it reads the stored posts on a pool thread and starts at
 * most one video upload and at most one other upload. After each such check, whatever the
 * connection, it asks ProfileApi for the Android version. The result of that request becomes a
 * local NETWORK_ONLINE or NETWORK_OFFLINE broadcast. The static helpers map the active network
 * onto the TYPE_ codes.
 */
package com.welderex.utils.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.response.ApiResponse;

import com.welderex.api.ProfileApi;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.utils.service.UploadImageService;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver{
	private static final String tag = NetworkChangeReceiver.class.getName();
	/**
	 * Codes returned by getNetworkType and getConnectionKind; TYPE_NONE also covers active
	 * networks that are neither Wi-Fi nor mobile.
	 */
	public static int TYPE_WIFI = 1;// wifi network
	public static int TYPE_MOBILE = 2;// mobile network
	public static int TYPE_NONE = 0;// none-connection

    /**
     * Built on the first startNetworkMonitor call and reused afterwards by this receiver instance,
     * so its callbacks keep broadcasting through the context passed on that first call.
     */
    ProfileApi connectionMonitor;

	public void onReceive(final Context context, Intent intent)
	{
        if(intent!=null) {
            String action = intent.getAction();
            // Any other action, or a null intent, is ignored.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)
                    || "android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {

                // The Handler uses the looper of the thread running onReceive, so the connection
                // is read there 500 ms after the broadcast rather than at once.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int status = getConnectionKind(context);
                        if (status == TYPE_MOBILE || status == TYPE_WIFI) {
                            // THREAD_POOL_EXECUTOR lets this work run alongside other AsyncTasks
                            // instead of waiting in the serial queue.
                            new AsyncTask<Intent, String, String>() {
                                @Override
                                protected String doInBackground(Intent... params) {
                                    Context c = AppUtils.getAppContext(context);
                                    ArrayList<PostContent> posts = PostManager.getPosts(c.getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE));
                                    // A null or empty list queues nothing.
                                    if(posts != null) {
                                        boolean imgUploadQueued = false;
                                        boolean fileUploadQueued = false;

                                        // For posts [image, disabled video, enabled video, image]
                                        // with the image service idle: i=0 queues the image, i=1
                                        // is skipped, i=2 schedules the video and sets the second
                                        // flag, so the loop breaks before i=3.
                                        for (int i = 0; i < posts.size(); i++) {
                                            PostContent postContent = posts.get(i);
                                            // queue video upload, if none is queued yet
                                            if ("video".equalsIgnoreCase(postContent.getDescription())) {
                                                // A video post never falls to the other branch, even
                                                // when it is disabled or a video is already
                                                // scheduled.
                                                if (postContent.isEnabled() && !fileUploadQueued) {
                                                    WelderexHelper.scheduleUpload(postContent, context);
                                                    fileUploadQueued = true;
                                                }
                                            }
                                            // queue other upload if the image upload service is not running
                                            else if (!WelderexHelper.isServiceRunning(UploadImageService.class.getName(), context) && !imgUploadQueued) {
                                                WelderexHelper.queueUpload(postContent, context);
                                                imgUploadQueued = true;
                                            }

                                            // both uploads queued, stop
                                            if (imgUploadQueued && fileUploadQueued) {
                                                break;
                                            }
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    super.onPostExecute(s);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
                        }
                        // Runs after every delayed check, including when no Wi-Fi or mobile
                        // connection was found.
                        startNetworkMonitor(context);
                    }
                }, 500);
            }
        }
    }

    private void startNetworkMonitor(final Context context){
        if(connectionMonitor == null){
            connectionMonitor = new ProfileApi(tag) {
                @Override

                public void onDataLoaded(Object o) {
                    ApiResponse response = (ApiResponse) o;
                    // A null response sends neither broadcast.
                    if (response != null) {
                        sendBroadcastAction("NETWORK_ONLINE", context);
                    }
                }

                @Override
                public void onError() {
                    sendBroadcastAction("NETWORK_OFFLINE", context);
                }

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
            };
        }
        connectionMonitor.getAndroidVersion();
    }

    /**
     * The action string is also stored under the "action" extra; LocalBroadcastManager delivers
     * only to receivers registered in this process.
     */
    private void sendBroadcastAction(String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

	public static int getNetworkType(Context context)
	{
		int netType = TYPE_NONE;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Only a connected active network counts; with no active network the result stays
		// TYPE_NONE.
		if (network != null && network.isConnected() && (NetworkInfo.State.CONNECTED == network.getState() ||
							NetworkInfo.State.CONNECTING == network.getState() || NetworkInfo.State.UNKNOWN == network.getState()))
		{
			if (network.getType() == ConnectivityManager.TYPE_WIFI) { // is WiFi
				netType = TYPE_WIFI;
			} else if (network.getType() == ConnectivityManager.TYPE_MOBILE) { // is MOBILE
				netType = TYPE_MOBILE;
			}
		}
		return netType;
	}

	/**
	 * Each of the three codes maps to itself, so the result always equals getNetworkType's.
	 */
	public static int getConnectionKind(Context context) {
		int api_status = TYPE_NONE; // no internet
        int netStatus = getNetworkType(context);
        if(netStatus == TYPE_WIFI){
            api_status = TYPE_WIFI; // wifi
        } else if(netStatus == TYPE_MOBILE){
            api_status = TYPE_MOBILE; // mobile data connection
        } else if(netStatus == TYPE_NONE){
            api_status = TYPE_NONE; // network disconnected
        }
        return api_status;
	}

}
