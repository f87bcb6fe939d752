// Stand-in for React Native's bridge: a JavaScript promise handed to a native method.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * The promise JavaScript awaits; a native method settles it with its result.
 */
public interface Promise {
    void resolve(@Nullable Object value);
}
