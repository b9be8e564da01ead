/*
 * Displays a web page inside the app under a title bar; the page address and title arrive as the
 * "url" and "title" intent extras. onCreate builds the bar and sets up a WebView with JavaScript,
 * DOM storage, geolocation and zoom controls. Every link clicked stays in the same view, and the
 * bar's back button closes the activity.
 */
package com.welderex;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderex.custom.MyFeedsReplyActivity;
import com.live.hootout.R;

public class WebViewActivity extends MyFeedsReplyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();
        // Without extras both stay null, so the title is empty and null is passed to loadUrl.
        String url = null, toolbarTitle = null;
        if (extras != null) {
            url = extras.getString("url");
            toolbarTitle = extras.getString("title");
        }

        RelativeLayout toolbar = findViewById(R.id.rlmy_awesome_toolbar);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(toolbarTitle);
        // The action bar layout is inflated into the toolbar and then wired up by
        // configureActionBar.
        View view = View.inflate(this, R.layout.action_bar, toolbar);
        configureActionBar(view);

        WebView webViewAboutUs = (WebView) findViewById(R.id.webview_aboutus);
        webViewAboutUs.getSettings().setJavaScriptEnabled(true);
        webViewAboutUs.getSettings().setGeolocationEnabled(true);
        webViewAboutUs.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webViewAboutUs.getSettings().setBuiltInZoomControls(true);
        webViewAboutUs.getSettings().setDomStorageEnabled(true);
        webViewAboutUs.setWebChromeClient(new ProgressChromeClient());
        webViewAboutUs.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Loads every requested address in this WebView and returns true, so no link is handed
            // to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webViewAboutUs.loadUrl(url);
    }

    /**
     * The back button is routed to this activity's onClick; the right button is hidden.
     */
    private void configureActionBar(View view) {
        Button helpButton = view.findViewById(R.id.action_back);
        helpButton.setOnClickListener(WebViewActivity.this);
        helpButton.bringToFront();

        Button rightButton = view.findViewById(R.id.action_right);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        switch (id) {
            case R.id.action_back:
                finish();
                break;
        }
    }

    /**
     * Only forwards progress to the base implementation.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view_, int newProgress) {
            super.onProgressChanged(view_, newProgress);

        }

    }


}
