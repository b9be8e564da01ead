/*
 * Text-caption page in the creator. It works through its owning CreatorTextFragment's text editor
 * and returns an empty View from createView. createView wires a remaining-character counter and
 * starts a background logo lookup. attachRootView binds the shared done button, and a click hides
 * the keyboard, renders the editor to a WEBP file and submits a ThumbnailItem built from that
 * file. prepareView uses actionButton, so setupSendClick must first have run with a non-null root
 * view.
 */
package com.welderex.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.welderex.CreatorActivity;
import com.welderex.creator.CreatorCanvasPage;
import com.welderex.utils.UiUtils;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;

@SuppressLint("ValidFragment")
public class CaptionFragment extends CreatorCanvasPage {
    CreatorTextFragment host;
    ImageView logoView;
    View rootView;
    String logoPath = null;
    private Button actionButton;
    String pendingText = null;

    /**
     * Resolves the logo path off the UI thread, then shows or hides the logo view. It holds the
     * fragment weakly so a finished fragment is not kept alive.
     */
    private static class LogoLoadTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<CaptionFragment> fragmentRef;

        LogoLoadTask(CaptionFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CaptionFragment ctx;
            // Returns null rather than false when the fragment is gone; onPostExecute treats null
            // like false.
            if ((ctx = fragmentRef.get()) == null) return null;
            final FragmentActivity activity;
            activity = ctx.getActivity();
            // The path is looked up once and cached on the fragment, while visibility is checked
            // on every run.
            if (ctx.logoPath == null) ctx.logoPath = UiUtils.getLogoPath(activity);
            return ctx.logoPath != null && UiUtils.isLogoVisible(activity);
        }

        @Override
        protected final void onPostExecute(final Boolean visible) {
            CaptionFragment ctx;
            if ((ctx = fragmentRef.get()) == null) return;
            if (visible != null && visible) {
                final Bitmap bitmap = BitmapFactory.decodeFile(ctx.logoPath);
                ctx.logoView = ctx.rootView.findViewById(R.id.logoImgText);
                if (ctx.logoView != null) {
                    ctx.logoView.setVisibility(View.VISIBLE);
                    ctx.logoView.setImageBitmap(bitmap);
                    ctx.logoView.bringToFront();
                }
            } else {
                // Clearing the cached path makes the next run look it up again.
                ctx.logoPath = null;
                if (ctx.logoView != null) ctx.logoView.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Splits on CRLF, CR or LF. String.split drops trailing empty strings, so "a\nb\n" counts 2
     * lines and an empty string counts 1.
     */
    private static int countLines(String str) {
        final String[] lines = str.split("\r\n|\r|\n");
        return lines.length;
    }

    /**
     * With more than limit lines, it keeps the first limit lines joined by "\n", e.g. seven lines
     * with limit 6 give the first six. Otherwise str comes back unchanged, with its original line
     * endings.
     */
    public String truncateToLines(String str, int limit) {
        String toMatch = countLines(str) > limit ? StringUtils.join(str.split("\r\n|\r|\n"), "\n", 0, limit) : null;
        return toMatch == null ? str : toMatch;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        host.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleClick(View v) {

    }

    public ThumbnailItem buildCaption(String imagePath) {
        ThumbnailItem item = new ThumbnailItem();
        item.setPlayerInfo(imagePath);
        // Double and single quotes are removed, and the result is stored as both the event type
        // and the description.
        String formatted = host.getTextEditor().getInputView().getText().toString().replace("\"", "").replace("'", "");
        item.setEventType(formatted);
        item.setDesc(formatted);
        item.setUserLink("#");
        item.setEid(0);
        item.setCatId("4");
        item.setEsn("9LQTFAWSSR-66203");
        return item;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    public void attachRootView(View root) {
        rootView = root;
        // The shortened text is only stored here; prepareView places it in the editor.
        if (pendingText != null) {
            pendingText = truncateToLines(pendingText, 6);
            host.getTextEditor().getInputView().setSelection(0, 0);
        }
        setupSendClick();
    }

    public void startLogoLoad(View root) {
        new LogoLoadTask(this).execute();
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
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        host = (CreatorTextFragment) getOwner();
        host.getTextLimitView();
        host.getTextEditor().getInputView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String str = host.getTextEditor().getInputView().getText().toString();
                        // Shows the characters left out of 115, read 60 ms after each edit, e.g.
                        // 100 typed gives 15 and 120 typed gives -5.
                        host.getTextLimitView().setText(String.valueOf(115 - str.length()));
                    }
                }, 60L);
            }
        });
        startLogoLoad(host.getView());
        return new View(host.getContext());
    }

    public void onSubmit() {
        final String rawText = host.getTextEditor().getInputView().getText().toString();
        if (!rawText.equals(null) && !rawText.equals("")) {
            rawText.trim().length();
        }
        UiUtils.hideKeyboard(host.getTextEditor().getInputView());
        saveCaptionImage();
    }

    public void saveCaptionImage() {
        // Moves the cursor to the end and hides it so the captured bitmap has no caret; it is
        // shown again after submission.
        int cursorPos = host.getTextEditor().getInputView().getText().toString().length();
        host.getTextEditor().getInputView().setSelection(cursorPos, cursorPos);
        host.getTextEditor().getInputView().setCursorVisible(false);
        Bitmap bmp = UiUtils.captureView(host.getTextEditor().getInputView(), false);
        // Both the file name and its folder come from the static CreatorMediaFragment.fileName.
        File captionFile = UiUtils.saveBitmap(getActivity().getApplicationContext(), bmp, CreatorMediaFragment.fileName + ".webp", "TEMP/" + CreatorMediaFragment.fileName,
                Bitmap.CompressFormat.WEBP);
        host.submitText(buildCaption(captionFile.getAbsolutePath()));
        host.getTextEditor().getInputView().setCursorVisible(true);
    }

    public void setupSendClick() {
        if (rootView != null) {
            // actionButton is assigned only here, and only when a root view is set.
            actionButton = CreatorActivity.cameraController.getDoneButton();
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmit();
                }
            });
        }
    }

    public void prepareView() {
        actionButton.setVisibility(View.VISIBLE);
        CreatorActivity.cameraController.getCameraFragment().setLocked(true);
        if (pendingText != null) {
            // Cut to six lines, then placed in the editor and scrolled to the top.
            pendingText = truncateToLines(pendingText, 6);
            host.getTextEditor().getInputView().setText(pendingText);
            host.getTextEditor().getInputView().scrollTo(0, 0);
        }
        CreatorActivity.cameraController.getActivity().refreshUi();
    }

    /** The creator's overlay layout, over which the text page is shown. */
    private View overlayLayout;

    public void setOverlayLayout(View overlay) {
        overlayLayout = overlay;
        if (overlay != null) {
            overlay.bringToFront();
        }
    }
}
