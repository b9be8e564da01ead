/*
 * Runnable that asks its controller to export the edited image.
 */
package com.welderex.ui;

class CallbackRunnable implements Runnable
{
    final ImagePostController host;

    CallbackRunnable(ImagePostController host) {
        this.host = host;
    }

    public void run()
    {
        host.exportEditedImage();
    }
}
