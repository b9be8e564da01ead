/*
 * Fits a video into a screen-sized TextureView without distortion by computing a centred,
 * aspect-preserving rectangle and setting it as the view's transform, and sets full-screen window
 * flags.
 */
package com.welderex.duet_overlay;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Build;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;

import com.welderex.utils.AppLog;

public class VideoLayoutUtils {

    public static String logTag="VIDEO_ASPECT_RATIO";
    /**
     * Fits to full width when the scaled height is below screenHeight, else to full height.
     * Example: screen 1080x2280 and video 1920x1080 give ratio 0.5625, a 1080x607 rectangle and
     * offset 0,836.
     */
    public static void fitVideoToView(int screenWidth, int screenHeight, int intrinsicWidth, int intrinsicHeight, TextureView textureView){
        double aspectRatio=(double)intrinsicHeight/intrinsicWidth;

        int possibleWidth=screenWidth;
        int possibleHeight=(int)(possibleWidth*aspectRatio);
        int fitWidth=0;
        int fitHeight=0;
        if(screenHeight>possibleHeight){
            fitWidth=possibleWidth;
            fitHeight=possibleHeight;
        }else{
            fitHeight=screenHeight;
            fitWidth=(int)(fitHeight/aspectRatio);
        }
        int left=(screenWidth-fitWidth)/2;
        int top=(screenHeight-fitHeight)/2;
        AppLog.warning(logTag,"video="+intrinsicWidth+"x"+intrinsicHeight+
                " view="+screenWidth+"x"+screenHeight+
                " newView="+fitWidth+"x"+fitHeight+
                " off="+left+","+top);
        Matrix actualTransform = new Matrix();
        textureView.getTransform(actualTransform);
        // The scales are fractions of the screen size, so the result matches the computed
        // rectangle when the view has that size; the translation is applied after scaling.
        actualTransform.setScale((float)fitWidth/screenWidth,(float)fitHeight/screenHeight);
        actualTransform.postTranslate(left,top);

        textureView.setTransform(actualTransform);

    }

    public static void hideSystemUi(Activity activity){
        // Flags are set only from KitKat on; earlier versions leave the window unchanged.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            final Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

    }

}
