/*
 * Shows one image in a small floating window centered on the screen. onCreate takes the full image
 * address from the "url" extra and strips any query from it. It uses the "tempurl" extra as a
 * low-resolution placeholder, or derives one by appending "?s=100". Once MediaUtils reports the
 * load, a Fresco controller shows the low-res image first and the full one after it, with rounded
 * corners and an arc progress drawable. onAttachedToWindow resizes the window to floatWidth by
 * floatHeight.
 */
package com.welderex;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.progress.ProgressArcDrawable;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageViewFloatingActivity extends MyFeedsReplyActivity{
    MyFeedsReplyActivity host;
    /**
     * Window size in pixels, applied in onAttachedToWindow; both are 600, so the window is square.
     */
    int floatWidth=600, floatHeight=600;

    /**
     * The low-res request uses tempUrl as given, while the full request renders progressively; the
     * last shown image is kept if the full load fails.
     */
    private com.facebook.drawee.interfaces.DraweeController buildImageController (final Uri uri, final SimpleDraweeView imgView, String tempUrl){
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build();
        return com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(tempUrl))
                .setRetainImageOnFailure(true)
                .setImageRequest(request)
                .setOldController(imgView.getController())
                .build();
    }

    /**
     * Reads resources through host, which onCreate sets before any load can call back here.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildPlaceholderHierarchy (){
        com.facebook.drawee.generic.RoundingParams roundingParams = com.facebook.drawee.generic.RoundingParams.fromCornersRadius(7.0F);
        Drawable placeholderDrawable =  host.getResources().getDrawable(R.drawable.blank_profile_picture);

        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder hierarchyBuilder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(host.getResources());
        hierarchyBuilder.setProgressBarImage(new ProgressArcDrawable());
        hierarchyBuilder.setRoundingParams(roundingParams);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        hierarchyBuilder.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.FIT_XY);
        return hierarchyBuilder.build();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The window's decor view exists only once it is attached, so its layout params are
        // changed here and pushed back through updateViewLayout.
        View root = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = floatWidth;
        lp.height = floatHeight;

        getWindowManager().updateViewLayout(root, lp);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view_floating);
        host = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String fullImgUrl = extras.getString("url");
            String tempPlaceholderUrl = extras.getString("tempurl");
            if (fullImgUrl != null) {

                final SimpleDraweeView imgView = (SimpleDraweeView) findViewById(R.id.expanded_imageview);
                String fullImgUrlFix = fullImgUrl;

                //strip the query part of the url
                if (fullImgUrlFix.contains("?")) {
                    // The query is dropped, e.g. "pic.jpg?x=1" becomes "pic.jpg", and without
                    // tempurl the placeholder then becomes "pic.jpg?s=100".
                    String[] parts = fullImgUrlFix.split("\\?");
                    fullImgUrlFix = parts[0];
                }

                //build placeholder url if it is null
                if (tempPlaceholderUrl == null) {
                    tempPlaceholderUrl = fullImgUrlFix + "?s=100";
                }

                Uri uri = Uri.parse(fullImgUrlFix);
                // The plain URI shows at once and is replaced by the controller when MediaUtils
                // calls back.
                imgView.setImageURI(uri, imgView.getContext());

                final String tempUrlFix = tempPlaceholderUrl;
                final Uri imgUri = Uri.parse(fullImgUrlFix);
                MediaUtils loadImg = new MediaUtils() {
                    @Override
                    public void onImageLoaded(boolean success, Uri loadedUri, int errResourseId) {
                        // The callback does not check success or loadedUri and always loads
                        // imgUri; the controller is set before the hierarchy.
                        com.facebook.drawee.interfaces.DraweeController controller = buildImageController(imgUri, imgView, tempUrlFix);
                        imgView.setController(controller);

                        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = buildPlaceholderHierarchy();
                        imgView.setHierarchy(hierarchy);
                    }
                };
                loadImg.loadImage(fullImgUrlFix, imgView.getContext());
            }
        }

    }
}
