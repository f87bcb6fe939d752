/*
 * Receives deep-link intents and hands each one to MainActivity, so the app handles them in a
 * single place.
 */
package com.zallelia;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class DeepLinkActivity extends ReactActivity {
    private static final String TAG = "DeepLinkActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // Forward the incoming intent unchanged to the main activity
        intent.setClass(this,MainActivity.class);
        startActivity(intent);
        // Finishing right away keeps this activity from staying in the back stack after the
        // handoff.
        finish();
    }

}
