// Stand-in for the YouTube Android Player API (never on a registry): a view that renders the video
// with YouTube's embedded web player in a WebView. initialize hands a player to the listener on the
// main looper (or SERVICE_MISSING when no WebView can be made); cueVideo loads the video and reports
// loading and loaded, play starts it and reports the start, a failed page load reports NETWORK_ERROR.
// The developer key is not used.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        post(() -> {
            WebView webView;
            try {
                webView = new WebView(getContext());
            } catch (RuntimeException e) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
                return;
            }
            removeAllViews();
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onInitializationSuccess(this, new WebPlayer(webView), false);
        });
    }

    private static final class WebPlayer implements YouTubePlayer {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final WebView webView;
        private PlayerStateChangeListener listener;
        private boolean showFullscreenButton = true;
        private String videoId;

        WebPlayer(WebView webView) {
            this.webView = webView;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame() && listener != null) {
                        listener.onError(ErrorReason.NETWORK_ERROR);
                    }
                }
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            showFullscreenButton = show;
        }

        /** Loads the video; loading and loaded are reported afterwards on the main looper. */
        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            webView.loadUrl(url(false));
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onLoading();
                    listener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            if (videoId == null) {
                return;
            }
            webView.loadUrl(url(true));
            if (listener != null) {
                listener.onVideoStarted();
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        private String url(boolean autoplay) {
            return EMBED_URL + videoId + "?fs=" + (showFullscreenButton ? 1 : 0) + "&autoplay=" + (autoplay ? 1 : 0);
        }
    }
}
