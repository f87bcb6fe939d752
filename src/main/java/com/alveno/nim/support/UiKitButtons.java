package com.alveno.nim.support;

import android.app.Activity;
import android.view.ViewGroup;

import com.alveno.nim.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The row of text buttons of a call screen: each binding's button goes into the activity's
 * {@code ui_kit_buttons} group, in the order added; a binding added with a key can be found again.
 */
public class UiKitButtons {

    private final Map<String, UiKitBindingTextView<?>> bindings = new HashMap<>();

    public UiKitButtons add(Activity activity, UiKitBindingTextView<?> binding) {
        // The activity's layout must hold ui_kit_buttons; each new button goes at the end of the
        // row.
        ViewGroup row = activity.findViewById(R.id.ui_kit_buttons);
        row.addView(binding.createView(activity));
        return this;
    }

    public UiKitButtons add(Activity activity, String key, UiKitBindingTextView<?> binding) {
        // Reusing a key replaces the binding that find returns, but both buttons stay in the row.
        bindings.put(key, binding);
        return add(activity, binding);
    }

    /**
     * The binding added under the key, whose state has the given type; null if none.
     */
    @SuppressWarnings("unchecked")
    public <T> UiKitBindingTextView<T> find(String key, Class<T> type) {
        // The cast is not checked against type; a wrong type fails only where the state is used.
        return (UiKitBindingTextView<T>) bindings.get(key);
    }
}
