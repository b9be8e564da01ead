// Stand-in for the YouTube Android Player API (never on a registry): the activity a YouTubePlayerView
// lives in; a plain Activity here.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
