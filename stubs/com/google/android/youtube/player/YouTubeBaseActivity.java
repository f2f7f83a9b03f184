/* Plain stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, never published to a registry): there is no player service, so no player ever initialises. */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
