/*
 * Shows a scrollable grid of widgets built from a list of JSON items. newInstance stores the panel
 * and the item list in fields. On the first onCreateView, the panel builds a GridLayout and fills
 * it from the items into a RelativeLayout, which is placed inside a ScrollView. The ScrollView is
 * cached and returned again on later calls.
 */
package com.welderex.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class GridFragment extends Fragment {
	/**
	 * The panel passed to newInstance for this GridFragment.
	 */
	private WidgetPanelFragment layoutBuilder;
	/**
	 * The JSON items passed to the panel when the grid is populated.
	 */
	private ArrayList<com.google.gson.JsonObject> items;
	/**
	 * Once set, it makes onCreateView skip rebuilding and return the same view.
	 */
	private ScrollView scrollView = null;

	/**
	 * Both values are kept only in fields, not in the fragment's arguments Bundle.
	 */
	public static GridFragment newInstance(WidgetPanelFragment wpf,
			ArrayList<com.google.gson.JsonObject> arrayList) {
		GridFragment fragment = new GridFragment();
		fragment.layoutBuilder = wpf;
		fragment.setItems(arrayList);
		return fragment;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	private void setItems(ArrayList<com.google.gson.JsonObject> items) {
		this.items = items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (scrollView == null) {
			scrollView = new ScrollView(getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			scrollView.setLayoutParams(layoutParams);
			scrollView.setId(View.generateViewId());
			RelativeLayout scrollContainer = new RelativeLayout(getContext());
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			scrollContainer.removeAllViews();
			// Leaves a 50-pixel gap above the grid inside the scroll container.
			layoutParams2.setMargins(0, 50, 0, 0);
			scrollContainer.setLayoutParams(layoutParams2);
			// Add layout
			GridLayout gridMediaLayout = layoutBuilder.buildGrid();
			layoutBuilder.populateWidgets(items, scrollContainer,
					gridMediaLayout, scrollView, false);
			scrollContainer.addView(gridMediaLayout);
			scrollView.addView(scrollContainer);
		}

		return scrollView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
