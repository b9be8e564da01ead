/*
 * Fetches an image by GET and decodes it into a Bitmap, optionally reduced to fit maxWidth and
 * maxHeight under the given scale type. parseNetworkResponse runs decodeBitmap under one static
 * lock, so decodes from every instance happen one at a time, and it turns an OutOfMemoryError into
 * a ParseError. decodeBitmap reads the image bounds first. It then has resolveTargetSize choose
 * each target side and findSampleSize choose a power-of-two sample, and scales once more if the
 * decoded image is still too large.
 */
package app.net.toolbox;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.widget.ImageView.ScaleType;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

public class ImageRequest extends Request<Bitmap> {
	/** Initial timeout in milliseconds for image requests */
	private static final int IMAGE_TIMEOUT_MS = 1000;

	/** Default number of retries for image requests */
	private static final int IMAGE_MAX_RETRIES = 2;

	/** Default backoff multiplier for image requests */
	private static final float IMAGE_BACKOFF_MULT = 2f;

	private final Response.Listener<Bitmap> listener;
	private final Config decodeConfig;
	private final int maxWidth;
	private final int maxHeight;
	private ScaleType scaleType;

	/**
	 * Shared by all instances, so at most one bitmap decode runs at a time across image requests.
	 */
	private static final Object decodeLock = new Object();

	public ImageRequest(String url, Response.Listener<Bitmap> listener,
						int maxWidth, int maxHeight, ScaleType scaleType, Config decodeConfig, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		// Starts at a 1000 ms timeout with 2 retries, and the timeout grows by the backoff
		// multiplier of 2 on each retry.
		setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS,
				IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
		this.listener = listener;
		this.decodeConfig = decodeConfig;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.scaleType = scaleType;
	}

    /**
     * Returns the largest power of two that does not exceed the smaller of the two
     * source-to-target ratios, so neither side drops below its target. Example: source 1000x800 to
     * 200x300 gives ratios 5 and 2.67; 2 fits under 2.67 but 4 does not, so the result is 2.
     */
    static int findSampleSize(
            int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        double w = (double) srcWidth / dstWidth;
        double h = (double) srcHeight / dstHeight;
        double n = Math.min(w, h);
        float sampleSize = 1;
        while ((sampleSize * 2) <= n) {
            sampleSize *= 2;
        }
        return (int) sampleSize;
    }

    /**
     * Computes one target side (A) from the requested sides and the source size, and is called
     * once per axis with the arguments swapped. With both targets 0 it keeps the source side,
     * FIT_XY takes the target as given, and a 0 target is derived from the other side to keep the
     * aspect ratio: source 1000x800 with only height 300 yields width 375 and height 300.
     */
    private static int resolveTargetSize(
            int targetA, int targetB, int sourceA, int sourceB, ScaleType scaleType) {
        if (targetA == 0 && targetB == 0) {
            return sourceA;
        }
        if (scaleType == ScaleType.FIT_XY) {
            return targetA == 0 ? sourceA : targetA;
        }
        if (targetA == 0) {
            return (int) (sourceA * ((double) targetB / sourceB));
        }
        if (targetB == 0) {
            return targetA;
        }
        double factorB = (double) sourceB / sourceA;
        // CENTER_CROP keeps the larger fit so the image covers the box: source 1000x500 into
        // 200x200 gives 400x200, where the other scale types give 200x100 and fit inside the box.
        if (scaleType == ScaleType.CENTER_CROP) {
			return (targetA * factorB < targetB) ? (int) (targetB / factorB) : targetA;
        }
		return (targetA * factorB > targetB) ? (int) (targetB / factorB) : targetA;
    }

    private Response<Bitmap> decodeBitmap(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap = null;
		if (maxWidth == 0 && maxHeight == 0) {
			decodeOptions.inPreferredConfig = decodeConfig;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;
            int desiredWidth = resolveTargetSize(maxWidth, maxHeight, actualWidth, actualHeight, scaleType);
            int desiredHeight = resolveTargetSize(maxHeight, maxWidth, actualHeight, actualWidth, scaleType);
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = findSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            // Sampling only shrinks by powers of two, so a final exact scale runs when either side
            // is still larger; the sampled copy is recycled afterwards.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        } else {
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}

	@Override
	protected void deliverResponse(Bitmap response) {
		listener.onResponse(response);
	}

	@Override
	protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
		synchronized (decodeLock) {
			try {
				return decodeBitmap(response);
			} catch (OutOfMemoryError e) {
				VolleyLog.e("Caught OOM for %d byte image, url=%s",
						response.data.length, getUrl());
				return Response.error(new ParseError(e));
			}
		}
	}
}
