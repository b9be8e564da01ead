/*
 * Base class for the fragments shown as pages of a creator canvas: each framework callback (view
 * creation, activity result, click, destroy, pause, resume) first runs the TimerFragment behaviour
 * and then the matching abstract hook. It also keeps a reference to the owning
 * CreatorCanvasFragment, set through setOwner.
 */
package com.welderex.creator;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welderex.custom.TimerFragment;

public abstract class CreatorCanvasPage extends TimerFragment {

    /**
     * Null until setOwner is called; getOwner returns it unchanged.
     */
    private CreatorCanvasFragment owner;

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void handleClick(View v);
    public void setOwner(CreatorCanvasFragment owner) {
        this.owner = owner;
    }

    public abstract void releaseResources();

    public abstract void pauseWork();

    public abstract void resumeWork();

    public CreatorCanvasFragment getOwner() {
        return owner;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        handleClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * releaseResources runs after the framework teardown, the same order as in
     * CreatorCanvasFragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWork();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWork();
    }
}
