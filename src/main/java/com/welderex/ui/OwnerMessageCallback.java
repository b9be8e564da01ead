package com.welderex.ui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Replaces the list's contents with the single text and shows it. Returning false lets the
 * Handler's own handleMessage run too.
 */
class OwnerMessageCallback implements Handler.Callback {
    final CameraRecordFragment fragment;
    final ArrayList messages;
    final String text;

    OwnerMessageCallback(CameraRecordFragment fragment, ArrayList arrayList, String str) {
        this.fragment = fragment;
        this.messages = arrayList;
        this.text = str;
    }

    @Override
    public boolean handleMessage(Message msg) {
        this.messages.clear();
        this.messages.add(this.text);
        CameraRecordFragment.showText(this.fragment, this.text);
        return false;
    }
}
