// Stand-in for React Native's UI manager: manager of views with children.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

/**
 * A view manager whose views are view groups.
 */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
}
