/*
 * Exposes a single JavaScript method under the module name "AVSound" that logs the requested sound
 * name and hands it to MainActivity to play.
 */
package com.zallelia.AVSound;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zallelia.MainActivity;

public class AVPlaySoundModule extends ReactContextBaseJavaModule{
  /**
   * The sound string is passed through unchanged; MainActivity.playSound decides what it refers to
   * and how it is played.
   */
  @ReactMethod
  public void AVPlaySound(String sound){
        Log.i("AVPlaySound",sound);
        MainActivity.playSound(sound);
  }
  public AVPlaySoundModule(ReactApplicationContext reactContext){
    super(reactContext);
  }
  @Override
  public String getName(){
    return "AVSound";
  }
}
