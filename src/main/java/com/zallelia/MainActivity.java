package com.zallelia;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity: hosts the React Native app and plays the app's bundled sounds.
 */
public class MainActivity extends ReactActivity {
    private static final String TAG = "MainActivity";
    private static Context sAppContext;

    @Override
    protected String getMainComponentName() {
        return "zallelia";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept static so the static playSound can reach resources. The application context is
        // stored so this static never holds the activity itself.
        sAppContext = getApplicationContext();
    }

    /**
     * Plays the app's sound of that name (a raw resource) once; a name the app has no sound for is
     * logged.
     */
    public static void playSound(String name) {
        // getIdentifier returns 0 when no raw resource has that name.
        int id = sAppContext.getResources().getIdentifier(name, "raw", sAppContext.getPackageName());
        if (id == 0) {
            Log.w(TAG, "no sound named " + name);
            return;
        }
        MediaPlayer player = MediaPlayer.create(sAppContext, id);
        // Each call makes its own player, which frees itself once playback ends.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
