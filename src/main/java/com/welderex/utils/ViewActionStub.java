package com.welderex.utils;

import android.content.Context;

/**
 * Every method here throws, so any call fails at runtime.
 */
public class ViewActionStub {
     // always throws a NullPointerException
     public void attach (Context context) {
        throw null;
    }
     // always throws a NullPointerException
     public void release () {
        throw null;
    }
}
