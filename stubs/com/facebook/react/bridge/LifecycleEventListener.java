// Stand-in for React Native's bridge: listener of the host activity's lifecycle.
package com.facebook.react.bridge;

/**
 * Told when the React activity resumes, pauses and is destroyed.
 */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
