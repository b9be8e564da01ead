/*
 * Meets the CreatorCanvasFragment contract with empty hooks: createView returns null, and
 * initialize inflates fragment_preview_video without attaching or storing the result. Every other
 * override has an empty body, so the lifecycle, click and activity-result calls made by the base
 * class do nothing here.
 */
package com.welderex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welderex.creator.CreatorCanvasFragment;
import com.welderex.creator.CreatorCanvasPage;
import com.welderex.creator.PageConstants;
import com.live.hootout.R;

public class PreviewVideoFragment extends CreatorCanvasFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // With a null root and attachToRoot false, the inflated view gets no parent and its root
        // layout attributes are not applied.
        layoutInflater.inflate(R.layout.fragment_preview_video, null,
                false);
    }

    @Override
    public void bindViews() {

    }

    @Override
    public void handleClick(View v) {

    }

    @Override
    protected void attachPage(CreatorCanvasPage canvasPage) {

    }

    @Override
    protected void attachPresenter(PageConstants page) {

    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void pauseWork() {

    }

    @Override
    public void resumeWork() {

    }

    @Override
    protected void prepareLayout() {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
