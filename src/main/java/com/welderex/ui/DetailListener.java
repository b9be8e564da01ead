package com.welderex.ui;

/**
 * Callback of the post-detail player (PostDetailView and its VideoPlayerPresenter) to its host.
 */
public interface DetailListener {
    /** A dialog of the detail page (share, report, hashtags...) is shown; playback is suspended. */
    void onDetailShown();

    /** That dialog is closed. */
    void onDetailHidden();

    /** The content is ready for the first time since the player was built or reset. */
    void onPlaybackReady();

    void onDetailDismissed();

    /** The player buffers or the image is still loading. */
    default void onContentLoading() {
    }

    /** The content is ready again, or an image finished loading. */
    default void onContentReady() {
    }

    default void onPlaybackEnded() {
    }
}
