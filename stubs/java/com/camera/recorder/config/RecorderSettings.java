// Stand-in for com.camera.recorder.config.RecorderSettings (origin unknown, no registry serves it;
// written from its caller, ProfileSettingsFragment.setVideoQuality): holds the video quality the
// user chose for recording, for the process's lifetime (nothing in the app reads it back).
package com.camera.recorder.config;

public final class RecorderSettings {
    private static volatile int videoQuality;

    private RecorderSettings() {
    }

    public static void setVideoQuality(int quality) {
        videoQuality = quality;
    }
}
