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

import f.e.f.f.s;
import f.e.i.m.c_2;
import f.e.i.m.d_2;

/**
 * Shows the image from the "url" extra in a floating window centred on screen.
 */
public class ImageViewFloatingActivity extends MyFeedsReplyActivity{
    MyFeedsReplyActivity host;
    /**
     * Raw pixels, applied directly to the window's layout params.
     */
    int floatWidth=600, floatHeight=600;

    private f.e.f.i.a buildImageController (final Uri uri, final SimpleDraweeView imgView, String tempUrl){
        c_2 i = d_2.b(uri).b(true).a();
        return f.e.f.b.a.c_2.c()
                .c(c_2.a(tempUrl))
                .b(true)
                .b(i)
                .a_5(imgView.getController())
                .a();
    }

    private f.e.f.g.a buildPlaceholderHierarchy (){
        f.e.f.g.e_2 roundingParams = f.e.f.g.e_2.d(7.0F);
        Drawable placeholderDrawable =  host.getResources().getDrawable(R.drawable.blank_profile_picture);

        f.e.f.g.b hierarchyBuilder = new f.e.f.g.b(host.getResources());
        hierarchyBuilder.f(new ProgressArcDrawable());
        hierarchyBuilder.a(roundingParams);
        hierarchyBuilder.a(s.b.g);
        hierarchyBuilder.a(placeholderDrawable, s.b.a);
        return hierarchyBuilder.a();
    }

    /**
     * The decor view has window layout params only once it is attached, so the size is set here
     * rather than in onCreate.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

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
                    String[] parts = fullImgUrlFix.split("\\?");
                    fullImgUrlFix = parts[0];
                }

                //build placeholder url if it is null
                if (tempPlaceholderUrl == null) {
                    tempPlaceholderUrl = fullImgUrlFix + "?s=100";
                }

                Uri uri = Uri.parse(fullImgUrlFix);
                imgView.setImageURI(uri, imgView.getContext());

                final String tempUrlFix = tempPlaceholderUrl;
                final Uri imgUri = Uri.parse(fullImgUrlFix);
                MediaUtils loadImg = new MediaUtils() {
                    @Override
                    public void onImageLoaded(boolean success, Uri loadedUri, int errResourseId) {
                        f.e.f.i.a controller = buildImageController(imgUri, imgView, tempUrlFix);
                        imgView.setController(controller);

                        f.e.f.g.a hierarchy = buildPlaceholderHierarchy();
                        imgView.setHierarchy(hierarchy);
                    }
                };
                loadImg.loadImage(fullImgUrlFix, imgView.getContext());
            }
        }

    }
}
