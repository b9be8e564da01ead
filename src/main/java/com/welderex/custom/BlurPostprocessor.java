/*
 * Blurs each decoded image for the image pipeline. It draws the source onto a bitmap shrunk by
 * downsampleFactor, then blurs that bitmap with RenderScript on API 18 and up, or with a box blur
 * on older devices or when RenderScript throws. It then scales the result back up to dest's size
 * and passes it to the base class to copy into dest.
 */
package com.welderex.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.RSRuntimeException;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostprocessor extends BasePostprocessor {

	private Context appContext;
	private int downsampleFactor;
	private int blurRadius;

	public BlurPostprocessor(Context context , int blurRadius, int downsampleFactor){

		appContext = context.getApplicationContext();
		this.blurRadius = blurRadius;
		this.downsampleFactor = downsampleFactor;

	}
	
	@Override
	public CacheKey getPostprocessorCacheKey() {
		  // Both parameters go into the key, so results blurred with different settings are cached
		  // apart.
		  return new SimpleCacheKey("radius=" + blurRadius +
		      ",sampling=" + downsampleFactor);
	}
	
	@Override
	public void process(Bitmap dest, Bitmap source) {

		int width =source.getWidth();
		int height = source.getHeight();
		// Integer division: a 1000x600 source with factor 4 gives 250x150. A factor of 0 throws
		// ArithmeticException.
		Bitmap overlay = Bitmap.createBitmap( width /downsampleFactor, height /downsampleFactor,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		// This scale matches the smaller bitmap, so the whole source fits: factor 4 draws at 0.25.
		canvas.scale(1 / (float) downsampleFactor , 1 / (float) downsampleFactor );
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, 0, 0, paint);

		// RenderScript blur where available, box blur otherwise or on failure
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				// The result here is not reassigned, so overlay is blurred in place, while
				// FastBlur's returned bitmap replaces overlay.
				RenderScriptBlur.blurBitmap(appContext , overlay, blurRadius);
			} catch (RSRuntimeException ex) {
				overlay = FastBlur.boxBlur(overlay, blurRadius, true);
			}
		} else {
			overlay = FastBlur.boxBlur(overlay, blurRadius, true);
		}

		// Filtering smooths the upscale from the reduced size back to dest's dimensions.
		Bitmap blurBit = Bitmap.createScaledBitmap(overlay, dest.getWidth(), dest.getHeight(),true);

		overlay.recycle();

		// The base implementation copies blurBit's pixels into dest.
		super.process(dest, blurBit);

	}

	@Override
	public String getName() {
		return BlurPostprocessor.class.getSimpleName();
	}

}
