/*
 * A delayed retry for a failed remote image fetch: it calls fetchImage again with the same URL, at
 * high priority, with the attempt number raised by one.
 */
package com.welderex.element2;

import com.facebook.imagepipeline.common.Priority;

class RetryRunnable implements Runnable {

    final WidgetImageCallback outer;
    final int attempt;

    RetryRunnable(WidgetImageCallback widgetImageCallback, int attempt) {
        this.outer = widgetImageCallback;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        outer.fetchImage(outer.url, outer.imageWidget.hostContext.getApplicationContext(), false, Priority.HIGH, attempt + 1);
    }

}
