// Stand-in for React Native's bridge: the context native modules and views run in. No JavaScript
// engine runs here: every call to a JavaScript module goes to the host's JSCallHandler.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * The React context: JavaScript modules, the current activity and its lifecycle listeners.
 */
public class ReactContext extends ContextWrapper {

    /** Receives each call native code makes to a JavaScript module. */
    public interface JSCallHandler {
        void callFunction(String module, String method, Object[] args);
    }

    private static JSCallHandler sJSCallHandler = new JSCallHandler() {
        @Override
        public void callFunction(String module, String method, Object[] args) {
            Log.d("ReactNativeJS", module + "." + method + " " + Arrays.toString(args));
        }
    };

    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    /** Sets where calls to JavaScript modules go (the JavaScript side of the host). */
    public static void setJSCallHandler(JSCallHandler handler) {
        sJSCallHandler = handler;
    }

    /** The JavaScript module of that interface; each call is handed to the JSCallHandler. */
    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    sJSCallHandler.callFunction(jsInterface.getSimpleName(), method.getName(),
                            args == null ? new Object[0] : args);
                    return null;
                }));
    }

    /**
     * Unlike React Native, a listener added while the host is resumed is not told onHostResume; it
     * hears only the next lifecycle event.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public @Nullable Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /** The activity resumed: it becomes the current one and every listener is told. */
    public void onHostResume(@Nullable Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        mCurrentActivity = new WeakReference<>(null);
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }
}
