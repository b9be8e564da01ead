/*
 * Hosts a TextPosterFragment fed with the "infoData" bundle from the launching intent's extras.
 * onCreate and onNewIntent store the extras, onSaveInstanceState keeps them across recreation, and
 * onResume either commits the fragment on its first use or pushes the bundle into the fragment
 * already added. Back presses go to the fragment's handleBack.
 */
package com.welderex;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.welderex.custom.MyFeedsReplyActivity;
import com.live.hootout.R;

public class PosterActivity extends MyFeedsReplyActivity {

	private TextPosterFragment posterFragment = null;
	private Bundle extrasBundle = null;
	private PosterActivity activity = null;

	/**
	 * Gives the new fragment data as its arguments and also as TextPosterFragment's static pending
	 * bundle, and keeps it in posterFragment so onResume reuses it.
	 */
	public TextPosterFragment createPosterFragment(Bundle data) {
		posterFragment = new TextPosterFragment();
		posterFragment.setArguments(data);
		TextPosterFragment.setPendingBundle(data);
		return posterFragment;
	}

	@Override
	public void onBackPressed() {
		// Clearing extrasBundle stops a later onResume from sending the bundle again; super is not
		// called, so any exit is left to handleBack.
		extrasBundle = null;
		if (posterFragment != null) {
			posterFragment.handleBack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = PosterActivity.this;
		setContentView(R.layout.activity_poster);
		// Fresh intent extras win; the saved copy is used only when the intent carries none.
		if (getIntent() != null && getIntent().getExtras() != null) {
			extrasBundle = getIntent().getExtras();
		} else if (savedInstanceState != null) {
			extrasBundle = savedInstanceState.getBundle("extrasBundle");
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Low memory closes the poster screen outright.
		this.finish();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		activity = PosterActivity.this;
		if (intent != null) {
			extrasBundle = intent.getExtras();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == -9) {
			int grantResult = grantResults[0];
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Nothing is done without extras; when "infoData" is missing, the fragment gets a null
		// bundle.
		if (extrasBundle != null) {
			Bundle infoBundle = extrasBundle.getBundle("infoData");

			if (posterFragment == null) {
				posterFragment = createPosterFragment(infoBundle);
			}
			
			// The first resume commits the fragment under TEXTPOSTER_TAG; later resumes, with it
			// already added, update it in place with the current infoData.
			if(!posterFragment.isAdded()){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.posterScreen,
									posterFragment, "TEXTPOSTER_TAG");
				fragmentTransaction.commit();
			}
			else{
				TextPosterFragment.setPendingBundle(infoBundle);		
				posterFragment.updateBundle(infoBundle, activity);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (extrasBundle != null) {
			outState.putBundle("extrasBundle", extrasBundle);
		}
		super.onSaveInstanceState(outState);
	}

}
