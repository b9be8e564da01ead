/*
 * Builds and starts a Volley RequestQueue that caches to disk in a volley folder under the app
 * cache directory and sends requests through a BasicNetwork over the given stack, or a new
 * HurlStack.
 */
package app.net.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueueFactory {
	public static RequestQueue newRequestQueue(Context context) {
		return newRequestQueue(context, null);
	}

	public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		return newRequestQueue(context, stack, -1);
	}

	public static RequestQueue newRequestQueue(Context context, HttpStack stack, int maxDiskCacheBytes) {
		File cacheDir = new File(context.getCacheDir(), "volley");
		if (stack == null) {
			// minSdk 21: HurlStack always (the AndroidHttpClient path was for API below 9).
			stack = new HurlStack();
		}
		BasicNetwork network = new BasicNetwork(stack);
		RequestQueue queue;
		// Any value of -1 or below keeps DiskBasedCache's default size limit.
		if (maxDiskCacheBytes <= -1) {
			queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
		} else {
			queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network);
		}
		// The queue is started before it is returned, so requests the caller adds are dispatched
		// at once.
		queue.start();
		return queue;
	}
}
