package com.welderex;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.live.hootout.R;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.PostingHelper;

/**
 * The text poster page that PosterActivity hosts. Its data is the "infoData" bundle: "user" (the
 * ThumbnailItem the poster is about) and "message" (the poster text). Tapping the message opens a
 * dialog to edit it. The text typed so far is kept as the pending message, so leaving with back and
 * opening the poster again brings it back, until a post is made (the creator then clears it).
 */
public class TextPosterFragment extends PosterFragment {

	/** The bundle the next view is built from; set by PosterActivity before the fragment is shown. */
	private static Bundle pendingBundle = null;
	/** The poster text kept between openings of the poster. */
	private static String pendingMessage = null;

	/** Runs posted work on the main thread. */
	static class UiHandler extends Handler {
		UiHandler() {
			super(Looper.getMainLooper());
		}
	}

	public static void setPendingBundle(Bundle bundle) {
		pendingBundle = bundle;
	}

	public static void setPendingMessage(String message) {
		pendingMessage = message;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		applyBundle(pendingBundle != null ? pendingBundle : getArguments());
		view.findViewById(R.id.btn_post).setOnClickListener(v -> post());
		messageInput.setFocusable(false);
		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageDialog();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!initialized) {
			showPoster(getChildFragmentManager());
		}
	}

	/**
	 * Back keeps the current text as the pending message and closes the poster.
	 */
	public void handleBack() {
		if (messageInput != null) {
			pendingMessage = messageInput.getText().toString();
		}
		FragmentActivity host = getActivity();
		if (host != null) {
			host.finish();
		}
	}

	/**
	 * New "infoData" for a poster that is already shown.
	 */
	public void updateBundle(Bundle bundle, PosterActivity posterActivity) {
		activity = posterActivity;
		applyBundle(bundle);
	}

	/**
	 * Takes the user and the text from the bundle; a pending message wins over the bundle's text.
	 */
	private void applyBundle(Bundle bundle) {
		if (bundle != null) {
			Object user = bundle.get("user");
			if (user instanceof ThumbnailItem) {
				postUser = (ThumbnailItem) user;
			}
			if (bundle.getString("message") != null) {
				shareText = bundle.getString("message");
			}
		}
		if (pendingMessage != null) {
			shareText = pendingMessage;
		}
		if (messageInput != null) {
			messageInput.setText(shareText);
			messageInput.setSelection(messageInput.getText().length());
		}
	}

	/**
	 * Posts what the creator made: the creator's page submits the "infoData" bundle to the upload
	 * (to the bundle's channels, if any), then this poster closes.
	 */
	private void post() {
		Bundle bundle = pendingBundle != null ? pendingBundle : getArguments();
		PostingHelper helper = new PostingHelper(bundle.getString("UNIQUEID"), getActivity());
		CreatorActivity.cameraController.getCameraFragment().prepareAndStartVideo(helper, bundle, bundle.getString("CHANNELS"));
		getActivity().finish();
	}

	private void showMessageDialog() {
		final EditText editText = new EditText(getActivity());
		editText.setText(shareText);
		editText.setSelection(editText.getText().length());
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setView(editText)
				.setPositiveButton(android.R.string.ok, (d, which) -> {
					shareText = editText.getText().toString();
					pendingMessage = shareText;
					messageInput.setText(shareText);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnShowListener(new KeyboardOnShowListener(this, editText));
		dialog.show();
	}
}
