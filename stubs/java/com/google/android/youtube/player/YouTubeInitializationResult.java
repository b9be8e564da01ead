// Stand-in for the YouTube Android Player API (never on a registry): why a player could not be made.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
