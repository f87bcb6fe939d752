package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alveno.nim.activity.CallActivity;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The call screen's lines (its engine's calls print with {@code log NERtcEx}):
 * <ul>
 * <li>{@code call-screen}: the front activity starts the call screen;</li>
 * <li>{@code pref <key> <value>}: sets a default preference ({@code true}/{@code false} a boolean, else a
 * string), read by the next call screen;</li>
 * <li>{@code click <title>}: taps the shown button with that title;</li>
 * <li>{@code seek <id> <progress>}: drags the shown seek bar of that id name to that progress;</li>
 * <li>{@code result ok|canceled}: the screen the front activity started for a result (a permission
 * request) answers;</li>
 * <li>{@code battery <level> <mV> <tenths of °C>}: the phone's battery state (a sticky broadcast);</li>
 * </ul>
 * Each of them prints the latest toast shown meanwhile as {@code toast <text>}.
 */
final class CallLines {
    /** The count of toasts shown when each host last printed them. */
    private static final Map<AppHost, Integer> TOASTS_SEEN = new WeakHashMap<>();

    private CallLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        // The call screen is started from the front activity, so it stacks on top of it.
        lines.put("call-screen", (host, args) -> then(host, () -> host.frontActivity()
                .startActivity(new Intent(host.frontActivity(), CallActivity.class))));
        lines.put("pref", (host, args) -> then(host, () -> {
            // The limit of 2 keeps any spaces inside the value.
            String[] words = args.trim().split("\\s+", 2);
            android.content.SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            // Only the exact words true and false become booleans. "True" stays a string.
            if (words[1].equals("true") || words[1].equals("false")) {
                editor.putBoolean(words[0], Boolean.parseBoolean(words[1]));
            } else {
                editor.putString(words[0], words[1]);
            }
            // commit writes synchronously, so the value is stored before the next line reads it.
            editor.commit();
        }));
        // This is the first shown TextView, depth first, whose text equals the title. Buttons are
        // TextViews.
        lines.put("click", (host, args) -> then(host, () -> find(host.frontActivity(), args.trim(), null).performClick()));
        lines.put("seek", (host, args) -> then(host, () -> {
            String[] words = args.trim().split("\\s+");
            Activity activity = host.frontActivity();
            // The id name is resolved in the app's package.
            int id = activity.getResources().getIdentifier(words[0], "id", activity.getPackageName());
            SeekBar bar = (SeekBar) find(activity, null, id);
            // The start and stop tracking calls wrap setProgress, so the screen sees a whole user
            // drag.
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(bar);
            bar.setProgress(Integer.parseInt(words[1]));
            listener.onStopTrackingTouch(bar);
        }));
        lines.put("result", (host, args) -> then(host, () -> {
            Activity activity = host.frontActivity();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Any word other than ok answers as canceled.
            shadowOf(activity).receiveResult(request, args.trim().equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    new Intent());
        }));
        lines.put("battery", (host, args) -> then(host, () -> {
            String[] words = args.trim().split("\\s+");
            // The broadcast is sticky, so receivers registered after this line still get the last
            // battery state.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[0]))
                    .putExtra(BatteryManager.EXTRA_VOLTAGE, Integer.parseInt(words[1]))
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(words[2])));
        }));
    }

    private static void then(AppHost host, Runnable action) {
        action.run();
        // One line is printed even if several toasts appeared, and it holds the latest text.
        if (ShadowToast.shownToastCount() > TOASTS_SEEN.getOrDefault(host, 0)) {
            host.print("toast " + ShadowToast.getTextOfLatestToast());
        }
        // The count is recorded after each line, so the next line reports only the toasts it
        // caused.
        TOASTS_SEEN.put(host, ShadowToast.shownToastCount());
    }

    /** The shown view with that text (a title) or that id. */
    private static View find(Activity activity, String title, Integer id) {
        // The search starts at the decor view, so it covers the whole window.
        View found = find(activity.getWindow().getDecorView(), title, id);
        if (found == null) {
            throw new IllegalArgumentException("no shown " + (title != null ? title : activity.getResources().getResourceName(id)));
        }
        return found;
    }

    private static View find(View view, String title, Integer id) {
        // A hidden view and its whole subtree are skipped.
        if (!view.isShown()) {
            return null;
        }
        // A title matches on exact text only. Otherwise the view's id must equal the given one.
        if (title != null ? view instanceof TextView && title.equals(((TextView) view).getText().toString()) : view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
