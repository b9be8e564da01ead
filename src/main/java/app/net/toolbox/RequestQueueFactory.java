package app.net.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;
import app.net.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import app.net.toolbox.HttpClientStack;
import app.net.toolbox.HttpStack;
import app.net.toolbox.HurlStack;

import java.io.File;

/**
 * Builds a RequestQueue with a disk cache under the app cache directory in "volley", and starts
 * it.
 */
public class RequestQueueFactory {
	public static RequestQueue newRequestQueue(Context context) {
		return newRequestQueue(context, null);
	}

	public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		return newRequestQueue(context, stack, -1);
	}

	public static RequestQueue newRequestQueue(Context context, HttpStack stack, int maxDiskCacheBytes) {
		File cacheDir = new File(context.getCacheDir(), "volley");
		// Kept when the package lookup fails; otherwise packageName/versionCode. It is passed only
		// to the AndroidHttpClient path.
		String userAgent = "volley/0";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default user agent
		}
		if (stack == null) {
			// API 9 and above use HurlStack; older versions use AndroidHttpClient.
			if (Build.VERSION.SDK_INT >= 9) {
				stack = new HurlStack();
			} else {
				stack = new HttpClientStack(AndroidHttpClient
						.newInstance(userAgent));
			}
		}
		BasicNetwork network = new BasicNetwork(stack);
		RequestQueue queue;
		// Any negative value keeps DiskBasedCache's default size.
		if (maxDiskCacheBytes <= -1) {
			queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
		} else {
			queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network);
		}
		// Already started, so callers must not expect to start it themselves.
		queue.start();
		return queue;
	}
}
