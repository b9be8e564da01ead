/*
 * Hosts the creator's text-entry page. createView builds the layout once, puts a StyledEditText
 * into the canvas container, wires the colour swatch, the preview touch area and the reset button,
 * and places the presenter page into the canvasController slot as a child fragment. The presenter
 * passed to the constructor plays two roles: it is that child page, and, cast to CaptionFragment,
 * it is the host that receives the root view and prepares the preview. submitText takes the upload
 * extras from the video canvas, adds the text-specific keys and hands the bundle back to the same
 * canvas for upload. handleActivityResult records an edited tweet, and the next submission carries
 * it.
 */
package com.welderex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.welderex.CreatorActivity;
import com.welderex.creator.CreatorCanvasFragment;
import com.welderex.creator.CreatorCanvasPage;
import com.welderex.creator.PageConstants;
import com.welderex.creator.PageManager;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.element2.StyledEditText;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import com.google.gson.JsonObject;

@SuppressLint("ValidFragment")
public class CreatorTextFragment extends CreatorCanvasFragment {
	private StyledEditText textEditor;
	public RelativeLayout canvasContainer;
	private Button resetButton;
	TextView textLimitView, colorPreview;

	public RelativeLayout previewContainer;
	MyFeedsReplyActivity hostActivity2;
	Context appContext;
	View rootView;
	CreatorCanvasPage presenter2;
	CaptionFragment fragmentHost;
	String fixedTweet;
	public static JsonObject sharedJson;
	/** Style of the text element being edited. */
	public static JsonObject currentWidget;

	/**
	 * The presenter must be a CaptionFragment because of the cast below. setOwner links the
	 * presenter back to this fragment before any view exists, and the PageConstants argument is
	 * not stored.
	 */
	public CreatorTextFragment(PageConstants mManager, CreatorCanvasPage mPresenter) {

		this.presenter2=mPresenter;
		this.fragmentHost=(CaptionFragment)mPresenter;
		presenter2.setOwner(this);
	}

	@Override
	public void initialize(Bundle dataBundle) {
		// Retain-instance is off, so the fragment and its cached rootView are not kept across
		// activity recreation. The host must be a MyFeedsReplyActivity, and the reset button later
		// uses it to hide the keyboard.
		super.setRetainInstance(false);
		hostActivity2 = (MyFeedsReplyActivity) getActivity();
	}


	@Override
	protected void prepareLayout() {

	}

	@Override
	protected void attachPage(CreatorCanvasPage p) {

	}

	@Override
	protected void attachPresenter(PageConstants capM) {

	}

	/**
	 * Fills the given bundle in place and returns that same bundle. It adds content type "t", a
	 * freshly generated upload file name, the reply mode and channels from the camera controller,
	 * and the media fragment's current file name.
	 */
	private Bundle buildArguments(ThumbnailItem user, Bundle extras) {
		String nameRandom = WelderexHelper.generateUploadFileName();
		extras.putSerializable("user",user);
		extras.putString("cType", "t");
		extras.putString("UNIQUEID", nameRandom);
		extras.putBoolean("IS_REPLYMODE", CreatorActivity.cameraController.isReplyMode());
		extras.putString( "CHANNELS", CreatorActivity.cameraController.getChannels());
		extras.putString( "fileName", CreatorMediaFragment.fileName);

		// The fixedtweet key is added only after handleActivityResult has stored an edited tweet;
		// otherwise the key is absent.
		if (fixedTweet!=null) {

			extras.putString("fixedtweet", fixedTweet);
		}
		return extras;
	}

	@Override
	public void bindViews() {
        CreatorActivity.cameraController.refreshCanvas();
	}

	/**
	 * getUploadExtras(null) supplies the base bundle, buildArguments adds the text keys, and the
	 * same video canvas then performs the upload.
	 */
	public void submitText(ThumbnailItem item) {
		Bundle extras = CreatorActivity.cameraController.getVideoCanvas().getUploadExtras(null);
		extras = buildArguments(item,extras);
		(CreatorActivity.cameraController.getVideoCanvas()).submitUpload(extras);
	}


	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstance) {

		// The view tree is built only on the first call. Later calls return the same rootView, so
		// the editor, the listeners and the child page below are set up once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.creator_canvas_text, container,
				false);
			appContext = getActivity().getApplicationContext();
			appContext.getResources();
			this.canvasContainer = (RelativeLayout) rootView.findViewById(R.id.canvasContainer);
			RelativeLayout canvasController = (RelativeLayout) rootView.findViewById(R.id.canvasController);
			previewContainer = (RelativeLayout) rootView.findViewById(R.id.rlMainContainerPreview);
			textLimitView = (TextView) rootView.findViewById(R.id.tvTextLimit);
			colorPreview = (TextView) rootView.findViewById(R.id.font_color_handler);
			fragmentHost.attachRootView(rootView);

			// The editor is created in code rather than inflated. Its item is registered as the
			// pending page before its view joins the canvas.
			this.textEditor=new StyledEditText(canvasContainer.getContext()) {};
			PageManager.setPendingPage(textEditor.getItem());
			canvasContainer.addView(textEditor.getView());
			((EditText) textEditor.getView()).setHint("Enter Text");

			((EditText) textEditor.getView()).setHintTextColor(appContext.getResources()
					.getColor(R.color.gray_30percent_transparent));

			colorPreview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each click moves the editor to its next colour and paints that colour on the
					// swatch; the returned string must be in a form Color.parseColor accepts.
					String colorHex=textEditor.nextColor();
					colorPreview.setBackgroundColor(Color.parseColor(colorHex));
				}
			});
			// Touching the preview hides the keyboard and the creator options panel. Returning
			// true consumes the touch, so it goes no further.
			previewContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					WelderexHelper.hideKeyboard(textEditor.getView());

					CreatorActivity.cameraController.getCreatorPanel().setOptionsVisible(false);
					return true;
				}
			});
			// The presenter page fills the canvasController slot through the child fragment
			// manager, so it is tied to this fragment's lifecycle.
			FragmentTransaction fragmgr = getChildFragmentManager().beginTransaction();
			fragmgr.replace(R.id.canvasController, presenter2);
			fragmgr.commit();
		}
		// This runs on every call, even when rootView is reused, so resetButton
		// always points at this fragment's view.
		bindResetButton(rootView);
		return rootView;
	}

	private void bindResetButton(View view) {
		resetButton = (Button) view.findViewById(R.id.button_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The keyboard is closed through hostActivity2, so initialize must have run before
				// a reset.
				WelderexHelper.hideKeyboardAndClearFocus(hostActivity2);
				resetEditor();
			}
		});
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
	public void handleClick(View source) {

	}

	@Override
	public void handleActivityResult(int reqCode, int resCode, Intent data) {

		// Only request code 200 is handled. A result code of 0 reads the edited tweet from the
		// extras, and a missing intent or missing extras leave fixedTweet unchanged. Any other
		// result code sets fixedTweet to null.
		if (reqCode ==200) {

			String editedTweet=null;
			if (resCode == 0) {

				Bundle extras = data == null ? null : data.getExtras();
				if (extras == null) {

					return ;
				}
				editedTweet= extras.getString("fixedtweet");
			}
			fixedTweet=editedTweet;
		}
	}

	public StyledEditText getTextEditor() {

		return this.textEditor;
	}

	public TextView getTextLimitView() {
		return textLimitView;
	}

	/**
	 * Brings the preview container to the top of its siblings' z-order, then lets the caption host
	 * prepare its view.
	 */
	public void showPreview() {
		previewContainer.bringToFront();
		fragmentHost.prepareView();
	}

	/**
	 * Does nothing until createView has built the editor. Otherwise it clears the text and puts
	 * the swatch back to its fixed default colour.
	 */
	public void resetEditor() {
		if (this.textEditor !=null) {
			textEditor.clearText();
			colorPreview.setBackgroundColor(Color.parseColor("#5B5B5B"));
		}
	}
	public void setCanvasEnabled(boolean b) {

	}

	/** Closes the text editor: the keyboard goes away and the text loses focus. */
	public void closeEditor() {
		if (textEditor != null) {
			WelderexHelper.hideKeyboard(textEditor.getView());
			textEditor.getView().clearFocus();
		}
	}
}
