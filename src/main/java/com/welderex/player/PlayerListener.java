/*
 * Callback interface for playback changes: play, pause, stop and a playing flag.
 */
package com.welderex.player;

public interface PlayerListener {
    void onPlayingChanged(boolean playing);
    void onStop();
    void onPause();
    void onPlay();
}
