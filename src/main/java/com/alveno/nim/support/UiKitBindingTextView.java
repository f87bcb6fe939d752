package com.alveno.nim.support;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * A text button bound to a state: its title follows the state, and a click hands the state to
 * the click listener, whose answer is the next state.
 *
 * @param <T> the state's type
 */
public class UiKitBindingTextView<T> {

    public interface TitleFunc<T> {
        String title(T state);
    }

    public interface ClickListener<T> {
        /**
         * Returns the next state; returning {@code state} leaves it as it is.
         */
        T onClick(T state, View view);
    }

    public interface StateListener<T> {
        void onState(T state, View view);
    }

    private T state;
    private TitleFunc<T> titleFunc;
    private ClickListener<T> clickListener;
    private StateListener<T> stateListener;
    private TextView view;

    public UiKitBindingTextView<T> setTitleFunc(TitleFunc<T> titleFunc) {
        this.titleFunc = titleFunc;
        return this;
    }

    public UiKitBindingTextView<T> setDefault(T state) {
        this.state = state;
        return this;
    }

    public UiKitBindingTextView<T> setClickListener(ClickListener<T> clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public UiKitBindingTextView<T> setStateListener(StateListener<T> stateListener) {
        this.stateListener = stateListener;
        return this;
    }

    /**
     * Sets the state, shows its title and tells the state listener.
     */
    public void setState(T state) {
        this.state = state;
        if (view != null) {
            // Before createView this only stores the state, with no title and no listener call.
            // titleFunc must be set by then.
            view.setText(titleFunc.title(state));
            if (stateListener != null) {
                stateListener.onState(state, view);
            }
        }
    }

    /**
     * Makes the button for the activity, showing the current state.
     */
    View createView(Activity activity) {
        // Each call makes a new view, and the binding follows only the latest one.
        view = new TextView(activity);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // Without a click listener, a click re-applies the same state; that still refreshes the
        // title and calls the state listener.
        view.setOnClickListener(v -> setState(clickListener == null ? state : clickListener.onClick(state, v)));
        // Shows whatever state setDefault or setState left.
        setState(state);
        return view;
    }
}
