/*
 * Edits the hashtags of one event in a dialog. The arguments carry the event id and a
 * comma-separated tag string, which is shown space-separated in a text field. On save, the text is
 * split on spaces, each non-empty word gets a leading "#", and the words are joined with commas
 * and sent with the id through IxnoRixClient.updateHashtags. A successful reply shows a toast,
 * passes the field text to the HashtagEditListener and dismisses the dialog. onAttach sets that
 * listener only when the host activity is a FeedReactionsActivity.
 */
package com.welderex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welderex.api.IxnoRixClient;
import com.welderex.utils.AppUtils;
import com.welderex.utils.UiHelper;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class HashtagEditDialogFragment extends DialogFragment {

	/**
	 * The three messages are read from resources once in onCreate and reused by the request
	 * callbacks.
	 */
	private String savedMessage = null;
	private String failedMessage = null;
	private String emptyMessage = null;

	private HashtagEditListener listener;

	private final static String TAG = HashtagEditDialogFragment.class.getName();

	public interface HashtagEditListener {
		void onHashtagsUpdated(String hashtags);

		void onHashtagDialogClosed();
	}

	/**
	 * Creates a new instance with the event id and the hashtags as
	 * arguments.
	 */
	public static HashtagEditDialogFragment newInstance(Integer eId, String tags) {
		HashtagEditDialogFragment fragment = new HashtagEditDialogFragment();

		Bundle args = new Bundle();
		args.putInt("eId", eId);
		args.putString("hashtags", tags);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (getActivity() instanceof FeedReactionsActivity) {
			// Only this activity is taken as the listener; the save and close paths call it.
			listener = (HashtagEditListener) getActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedMessage = getActivity().getResources().getString(
				R.string.hashtags_saved);
		failedMessage = getActivity().getResources().getString(
				R.string.failed_to_update_hashtags);
		// Joins two resource strings with a space to form the message shown when the field is
		// empty.
		emptyMessage = getActivity().getResources().getString(R.string.hashtag)
				+ " "
				+ getActivity().getResources().getString(
						R.string.cannot_be_empty);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.hashtag_edit_dialog, null);

		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();

		final EditText hashtagsInput = (EditText) dialogView
				.findViewById(R.id.et_hashtags);
		final TextView closeButton = (TextView) dialogView
				.findViewById(R.id.btn_close);
		Button saveButton = (Button) dialogView.findViewById(R.id.btn_save);
		Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
		// The keyboard shows a Done action, and raw input type sets the text class without
		// changing the view's other settings.
		hashtagsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		hashtagsInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

		hashtagsInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView textView,
							int actionId, KeyEvent event) {
						// Done hides the keyboard and clears focus and consumes the event; any
						// other action returns false so default handling still runs.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							UiHelper.hideKeyboard(hashtagsInput);
							hashtagsInput.clearFocus();
							return true;
						}
						return false;
					}
				});

		// Commas become spaces for editing, so "#a,#b" is shown as "#a #b"; a missing argument
		// gives an empty field.
		final String hashtagsString = getArguments().getString("hashtags", "")
				.replaceAll(",", " ");
		UiHelper.identity(hashtagsString);
		hashtagsInput.setText(hashtagsString);

		// -1 stands for a missing event id.
		final Integer eId = getArguments().getInt("eId", -1);

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String newHashtags = hashtagsInput.getText().toString();
				// Empty text shows emptyMessage and sends nothing.
				if (!TextUtils.isEmpty(newHashtags)) {
					// Arrays.asList gives a fixed-size list backed by the split array, which
					// allows the in-place set below but not add or remove.
					List<String> hashtagsList = Arrays.asList(newHashtags
							.split(" "));
					ListIterator<String> hIterator = hashtagsList
							.listIterator();
					while (hIterator.hasNext()) {
						String hashtag = hIterator.next();
						// Consecutive spaces produce empty strings; they are left unchanged here
						// and skipped in the join.
						if (!hashtag.isEmpty() && !hashtag.startsWith("#")) {
							hashtag = "#" + hashtag;
							hIterator.set(hashtag);
						}
					}
					// Rebuilds the string from the prefixed list: "a  #b" splits into ["a", "",
					// "#b"], becomes ["#a", "", "#b"], and is joined as "#a,#b".
					newHashtags = "";
					for (String hashtag : hashtagsList) {
						if (hashtag.isEmpty()) {
							continue;
						}
						// A comma is added only before the second and later tags, so the result
						// never starts with a comma.
						newHashtags = TextUtils.isEmpty(newHashtags) ? new StringBuilder()
								.append(newHashtags).toString()
								: new StringBuilder().append(newHashtags)
										.append(",").toString();
						newHashtags = new StringBuilder().append(newHashtags)
								.append(hashtag).toString();
					}
					IxnoRixClient ixnoRixClient = new IxnoRixClient(
							TAG) {

						@Override
						public void onError() {
							AppUtils.showLongToast(failedMessage,
									dialog.getContext());
						}

						@Override
						public void onDataLoaded(Object dataObject) {
							ApiResponse response = (ApiResponse) dataObject;
							if (response != null && response.getSuccess()) {

								AppUtils.showLongToast(savedMessage,
										dialog.getContext());
								// The listener receives the trimmed field text, space-separated
								// and without the added "#", not the comma-joined string that was
								// sent.
								listener.onHashtagsUpdated(hashtagsInput
										.getText().toString().trim());
								UiHelper.hideKeyboard(hashtagsInput);
								dialog.dismiss();
							} else {
								AppUtils.showLongToast(failedMessage,
										dialog.getContext());
							}
						}

						@Override
						protected void showLoading() {
						}

						@Override
						protected void hideLoading() {
						}
					};

					ixnoRixClient.updateHashtags(eId.toString(),
							newHashtags);
				} else {
					AppUtils.showLongToast(emptyMessage, getActivity());
				}

			}
		});

		// Cancel dismisses without notifying the listener; only the close button calls
		// onHashtagDialogClosed.
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UiHelper.hideKeyboard(hashtagsInput);
				dialog.dismiss();
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onHashtagDialogClosed();
				UiHelper.hideKeyboard(hashtagsInput);
				dialog.dismiss();
			}
		});

		return dialog;

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Defers to the default, so the dialog's content is the view built in onCreateDialog.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
