/*
 * Completion handler for the remote image fetch started by ImageWidget.setContent. On success it
 * decodes the downloaded file into the widget's image view, then applies the grayscale filter when
 * isBandW is true, or refreshes the snapshot when there is no isBandW key. On failure it schedules
 * a RetryRunnable 1.5 s later.
 */
package com.welderex.element2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;

import com.google.gson.JsonObject;

class WidgetImageCallback extends MediaUtils {

    final ImageWidget imageWidget;
    final JsonObject json;
    final String url;

    WidgetImageCallback(ImageWidget imageWidget, JsonObject json, final String url) {
        this.imageWidget = imageWidget;
        this.json = json;
        this.url = url;
    }

    @Override
    public void onImageLoaded(boolean success, Uri bitmapUri, int attempt) {
        if (success) {
            final String bitmapUrl = bitmapUri.getPath();
            final Bitmap bitmap = imageWidget.loadBitmap(bitmapUrl);
            imageWidget.imageView.setImageBitmap(bitmap);

            if (json.has("isBandW")) {
                if (json.has("isBandW")) {
                    String isBW = WelderexHelper.jsonElementToString(json.get("isBandW"));

                    if (isBW.equalsIgnoreCase("true")) {
                        imageWidget.putProperty("isBandW", "true");
                        imageWidget.applyFilter(0, true);
                    }
                }
            } else {
                imageWidget.refresh();
            }
        } else {
            // Retries while attempt is at most 2. RetryRunnable passes attempt + 1, so the chain
            // stops once the count passes 2.
            if (attempt <= 2) {
                new Handler().postDelayed(new RetryRunnable(this, attempt), 1500);
            }
        }
    }
}
