/*
 * Shows a static about screen with five buttons: four open a fixed web page and title in
 * WebViewActivity, and the bug-report button opens a mail intent built by WelderexHelper.
 * onCreateView inflates the layout, stores the hosting activity and registers the fragment as the
 * click listener of each button. onClick reads that stored activity, so it depends on onCreateView
 * having run first. The lifecycle overrides below only pass through to TimerFragment.
 */
package com.welderex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welderex.WebViewActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

public class AboutFragment extends TimerFragment {

	private Activity activity;
	private View rootView;

	/**
	 * Reuses one Button variable for the five lookups. Each id must exist in the aboutus layout,
	 * because findViewById returns null for a missing id and setOnClickListener would then throw.
	 * The fragment itself is the listener, so onClick tells the buttons apart by view id.
	 */
	private void bindButtons(View rootView) {



		Button button = (Button) rootView.findViewById(R.id.btn_about);
		button.setOnClickListener(this);
		button = (Button) rootView.findViewById(R.id.btn_licences);
		button.setOnClickListener(this);
		button = (Button) rootView.findViewById(R.id.btn_term_condition);
		button.setOnClickListener(this);
		button = (Button) rootView.findViewById(R.id.btn_report_bug);
		button.setOnClickListener(this);
		button = (Button) rootView.findViewById(R.id.btn_privacy);
		button.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void onClick(View v) {
		// The superclass handler runs first for every click. The chain below then matches by id,
		// and an id it does not list falls through without starting anything.
		super.onClick(v);
		Intent intent;

		if (v.getId() == R.id.btn_about) {
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", "https://app.example/about");
			intent.putExtra("title", "About Us");
			// All three web pages and the terms page use the same request code, and
			// onActivityResult only forwards to the superclass, so returned results are not told
			// apart by page.
			startActivityForResult(intent, 150);

		} else if (v.getId() == R.id.btn_licences) {
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", "https://app.example/license");
			intent.putExtra("title", "Licenses");
			startActivityForResult(intent, 150);

		} else if (v.getId() == R.id.btn_privacy) {
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", "https://app.example/posting/newPrivacyPoly.jsp");
			intent.putExtra("title", "Privacy Policy");
			startActivityForResult(intent, 150);

		} else if (v.getId() == R.id.btn_report_bug) {

			String subject = "Give us feedback";
			String emailAddress = "contact@app.example";
			// The body argument is a single space. This branch uses startActivity, so unlike the
			// web pages nothing comes back through onActivityResult.
			intent = WelderexHelper.createMailIntent(activity, emailAddress,
					subject, " ");
			startActivity(intent);

		} else if (v.getId() == R.id.btn_term_condition) {
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", "https://app.example/posting/terms.html");
			intent.putExtra("title", "Terms of Service");
			startActivityForResult(intent, 150);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.aboutus, container, false);
		// Kept in a field because onClick builds every intent from it.
		activity = getActivity(); 

		bindButtons(rootView); 

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
