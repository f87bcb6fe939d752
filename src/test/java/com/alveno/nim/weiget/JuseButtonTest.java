/*
 * Builds a JuseButton from attributes and checks its text, its icon and the throttle on icon taps.
 * Two quick taps count once. Moving the stored time of the last accepted tap back 5 s lets the
 * next tap through, and with multi-click off every tap counts.
 */
package com.alveno.nim.weiget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import com.alveno.nim.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JuseButtonTest {

    @Test
    public void showsAttributesAndThrottlesIconTapsUnlessMultiClickIsOff() {
        JuseButton button = new JuseButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "挂断").addAttribute(R.attr.srcImg, "@drawable/juse_button_icon").build());
        assertEquals("挂断", ((TextView) button.findViewById(R.id.tv_button_text)).getText().toString());
        ImageButton icon = button.findViewById(R.id.iv_button_icon);
        assertEquals(R.drawable.juse_button_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        AtomicInteger taps = new AtomicInteger();
        // Cast to the button's own listener type, whose taps the throttle filters.
        button.setOnClickListener((JuseButton.JuseButtonOnClickListener) v -> taps.incrementAndGet());
        icon.performClick();
        icon.performClick();
        assertEquals(1, taps.get());
        // the button reads the wall clock: the last accepted tap is moved 5 s back
        long last = ReflectionHelpers.getField(button, "lastClickTime");
        ReflectionHelpers.setField(button, "lastClickTime", last - 5000);
        icon.performClick();
        assertEquals(2, taps.get());
        button.setMultiClick(false);
        icon.performClick();
        icon.performClick();
        // Both back-to-back taps after setMultiClick(false) counted, taking the total from 2 to 4.
        assertEquals(4, taps.get());
    }
}
