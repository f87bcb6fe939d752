// Stand-in for React Native's bridge: a JavaScript module native code calls into.
package com.facebook.react.bridge;

/**
 * A module that lives in JavaScript; native code gets it from {@link ReactContext#getJSModule}.
 */
public interface JavaScriptModule {
}
