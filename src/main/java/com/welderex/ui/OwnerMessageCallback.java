package com.welderex.ui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Replaces the list's contents with the single output path and processes it. Returning false lets the
 * Handler's own handleMessage run too.
 */
class OwnerMessageCallback implements Handler.Callback {
    final CameraRecordFragment fragment;
    final ArrayList segmentPaths;
    final String outputPath;

    OwnerMessageCallback(CameraRecordFragment fragment, ArrayList segmentPaths, String outputPath) {
        this.fragment = fragment;
        this.segmentPaths = segmentPaths;
        this.outputPath = outputPath;
    }

    @Override
    public boolean handleMessage(Message msg) {
        this.segmentPaths.clear();
        this.segmentPaths.add(this.outputPath);
        CameraRecordFragment.processJoinedVideo(this.fragment, this.outputPath);
        return false;
    }
}
