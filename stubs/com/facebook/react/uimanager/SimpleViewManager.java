// Stand-in for React Native's UI manager: manager of views without children.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * A view manager whose views hold no JavaScript children.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
