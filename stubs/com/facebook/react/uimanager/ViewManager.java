// Stand-in for React Native's UI manager: base class of view managers.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Makes the native views of one JavaScript component, named {@link #getName()}; its props are set
 * through the methods marked with ReactProp.
 */
public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Makes a view for JavaScript's view tag; the tag becomes the view's id. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** Called when JavaScript drops the view, which is gone from the screen for good. */
    public void onDropViewInstance(T view) {
    }

    /** The view events JavaScript registers, each name to its registration. */
    public @Nullable Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
