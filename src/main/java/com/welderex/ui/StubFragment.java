package com.welderex.ui;

import android.content.Context;

import com.welderex.custom.TimerFragment;

/**
 * setActive always throws, because throw null raises a NullPointerException.
 */
public class StubFragment extends TimerFragment {

	public void setActive(Context context,boolean isTablet){
        throw null;
    }

}
