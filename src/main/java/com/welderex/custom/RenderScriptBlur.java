/*
 * Blurs a bitmap in place with RenderScript's intrinsic Gaussian blur and returns the same bitmap
 * object.
 */
package com.welderex.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class RenderScriptBlur {
	/**
	 * ScriptIntrinsicBlur accepts radii above 0 and up to 25 and throws outside that range.
	 * Element.U8_4 matches four-byte pixels such as ARGB_8888.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static Bitmap blurBitmap(Context context, Bitmap bmp, int radius) {


		Allocation input=null,output=null;
		RenderScript rsScript=null;
		ScriptIntrinsicBlur theIntrinsic=null;
		try {
			// A new RenderScript context is created and torn down on every call.
			rsScript = RenderScript.create(context);
			rsScript.setMessageHandler(new RenderScript.RSMessageHandler());


			input = Allocation.createFromBitmap(
					rsScript,
					bmp,
					Allocation.MipmapControl.MIPMAP_NONE,
					Allocation.USAGE_SCRIPT);
			output = Allocation.createTyped(rsScript, input.getType());
			theIntrinsic = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript));
			theIntrinsic.setInput(input);
			theIntrinsic.setRadius(radius);
			theIntrinsic.forEach(output);
			output.copyTo(bmp);

		} finally {
			if (rsScript != null) {
				rsScript.destroy();
			}
			if (input != null) {
				input.destroy();
			}
			if (output != null) {
				output.destroy();
			}
			if (theIntrinsic != null) {
				theIntrinsic.destroy();
			}
		}

		return bmp;
	}
}
