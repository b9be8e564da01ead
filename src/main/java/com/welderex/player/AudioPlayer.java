/*
 * Wraps one Android MediaPlayer that plays a single source given by path or URL, preparing it
 * synchronously on load. Every control method does nothing while no player exists, so callers must
 * call loadSource first. restart rebuilds the player from the stored source, while release and
 * reset drop it.
 */
package com.welderex.player;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

    private String source;
    private MediaPlayer player = null;

    public int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    public void setVolume(float left, float right) {
        if (player != null){
            player.setVolume(left, right);
        }
    }

    public void seekTo(int position) {
        if (player != null){
            player.seekTo(position);
        }
    }

    /**
     * Stores the source on every call but builds and prepares a player only when none exists, so a
     * later call only changes what restart will load. On an IOException the half-built player is
     * released, leaving it null.
     */
    public void loadSource(String source) {
        this.source = source;

        if (player != null){
            return;
        }

        try {
            player = new MediaPlayer();
            player.setDataSource(source);
            player.setVolume(1.0f, 1.0f);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    public boolean isPlaying() {
        if (player == null){
            return false;
        }

        return player.isPlaying();
    }

    public void pause() {
        if (player != null) {
            if (player.isPlaying()){
                player.pause();
            }
        }
    }

    public void resume() {
        start();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void reset() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void start() {
        if (player != null) {
            if (player.isPlaying()){
                return;
            }
            player.start();
        }
    }

    /**
     * Stops and discards the current player, then prepares a new one from the last stored source;
     * playback from the beginning begins only once start is called.
     */
    public void restart() {
        if (player == null) {
            return;
        }

        player.stop();
        reset();

        try {
            player = new MediaPlayer();
            player.setDataSource(source);
            player.setVolume(1.0f, 1.0f);
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }
}
