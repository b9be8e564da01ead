/*
 * A viewless element that carries camera zoom settings. setContent stores the JSON properties,
 * reads the maximum and minimum zoom from mxz and miz, and reports the load.
 * addToContainerAnimated then reads the type from zty and configures the media fragment, and
 * zoomIn and zoomOut apply the type-specific camera change later. zoomType is shared between these
 * calls: until addToContainerAnimated runs it stays 0, and the zoom methods make no type-specific
 * change.
 */
package com.welderex.element2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.profile.model.DisplayDto;
import app.profile.model.SlideHolderDto;
import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;

import com.google.gson.JsonObject;

@SuppressLint("InflateParams")
public class ZoomWidget extends BaseElement {

    /**
     * Defaults used when mxz or miz is absent.
     */
    int maxZoom = 30;
    int minZoom = 0;
    private int zoomType = 0;

    public ZoomWidget(Context context, boolean inflate, String content) {
        super(context, inflate, content);
    }

    @Override
    public void initialize() {
    }

    @Override
    protected void setupViews(Context context) {
        // Builds a new item only when none exists. No view is created, which matches getView
        // returning null.
        if (item == null) {
            item = new SlideHolderDto();
            DisplayDto display = new DisplayDto();
            display.setId(10);
            display.setCssId(generateId());
            display.setOverrideCss(false);

            item.setInstanceOf(3);
            item.setDisplay(display);
        }
    }

    @Override
    public void addToContainer(ViewGroup parent, int pos) {

    }

    /**
     * zty must hold an integer. A missing property becomes the text null, and Integer.parseInt
     * throws NumberFormatException on it.
     */
    @Override
    public void addToContainerAnimated(ViewGroup parent, int pos, boolean animate, int duration) {
        zoomType = 0;
        zoomType = Integer.parseInt(getProperty("zty") + "");

        CreatorMediaFragment mediaFragment = CreatorActivity.cameraController.getMediaFragment();

        // Types 1 and 2 make the same call; any other value leaves the camera unchanged.
        if (zoomType == 3) {
            mediaFragment.setCameraRotation(maxZoom);
        } else if (zoomType == 4) {
            mediaFragment.setCameraDisplaySize(true, maxZoom, CreatorMediaFragment.maxDuration);
        } else if (zoomType == 2) {
            mediaFragment.setCameraDimensions(maxZoom, minZoom);
        } else if (zoomType == 1) {
            mediaFragment.setCameraDimensions(maxZoom, minZoom);
        }
    }

    @Override
    public void applyProperties(JsonObject data) {
    }

    @Override
    public void setLayer(int layer) {

    }

    @Override
    public void setContent(String content) {
        if (content != null) {
            JsonObject props = WelderexHelper.parseJsonObject(content);
            saveProperties(props);
            putProperty("isInst", true);

            // Appending "" turns a missing property into the text null, which the check skips.
            // Present values must parse as integers.
            String max = getProperty("mxz") + "";
            if (max != null && !max.equals("null")) {
                maxZoom = Integer.parseInt(max);
            }

            String min = getProperty("miz") + "";
            if (min != null && !min.equals("null")) {
                minZoom = Integer.parseInt(min);
            }
        }
        // Runs even when content is null, so the load is still counted.
        trackLoaded();
    }

    @Override
    public boolean matchesAction(String action) {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    /**
     * Reports to BaseElement only on the first load. During a reload, the background-work notice
     * goes out on every call, and loadCount grows each time.
     */
    protected void trackLoaded() {
        AppLog.error("_AFTER", "ZOOM " + loadCount + " zoom widget loaded\n");
        if (loadCount == 0) {
            BaseElement.onWidgetLoaded();
        }

        if (reloading) {
            notifyBackgroundWork();
        }

        ++loadCount;
    }

    /**
     * Always unregisters the video receiver first. Type 3 then releases the camera, type 4 zooms
     * to maxZoom, and other types do nothing more.
     */
    public void zoomIn() {
        CreatorMediaFragment mediaFragment = CreatorActivity.cameraController.getMediaFragment();
        mediaFragment.unregisterVideoReceiver();

        if (zoomType == 3) {
            mediaFragment.releaseCamera();
        } else if (zoomType == 4) {
            mediaFragment.setCameraZoom(maxZoom);
        }
    }

    /**
     * Type 3 reapplies the rotation, type 4 resets the display size with false, and types 1 and 2
     * reapply the dimensions with the stored max and min.
     */
    public void zoomOut() {
        CreatorMediaFragment mediaFragment = CreatorActivity.cameraController.getMediaFragment();

        if (zoomType == 3) {
            mediaFragment.setCameraRotation(maxZoom);
        }

        if (zoomType == 4) {
            mediaFragment.setCameraDisplaySize(false, maxZoom, CreatorMediaFragment.maxDuration);
        } else if (zoomType == 2) {
            mediaFragment.setCameraDimensions(maxZoom, minZoom);
        } else if (zoomType == 1) {
            mediaFragment.setCameraDimensions(maxZoom, minZoom);
        }
    }
}
