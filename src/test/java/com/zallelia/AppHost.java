package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host of the app under Robolectric, in React Native's place (not part of the default test
 * run): starts the app from its launcher activity, plays the script file named by -Dscript one line
 * each, and prints what the app sends back: JS events, callbacks, promise results, started
 * activities, and the log lines of the tags a script enables.
 *
 * <pre>mvn -q -B test -Dtest=AppHost -Dscript=examples/start.txt -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * A line is a word and its arguments. Each area adds its words in its own file, registered below.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** One kind of script line: runs with the text after the line's first word. */
    public interface Line {
        /**
         * args is everything after the first word, untrimmed, or "" when there is none.
         */
        void run(AppHost host, String args) throws Exception;
    }

    /**
     * Shared by every host and filled once per class load; a word registered twice keeps only the
     * later handler.
     */
    static final Map<String, Line> LINES = new HashMap<>();

    static {
        LINES.put("call", AppHost::call);
        LINES.put("view", AppHost::view);
        LINES.put("prop", AppHost::prop);
        LINES.put("link", AppHost::link);
        LINES.put("wait", (host, args) -> host.advance(Long.parseLong(args.trim())));
        LINES.put("log", (host, args) -> host.logTags.add(args.trim()));
        BleLines.register(LINES);
        QnLines.register(LINES);
        QnBroadcastLines.register(LINES);
        AnalyticsLines.register(LINES);
        QnBleLines.register(LINES);
        WspLines.register(LINES);
        ClassicLines.register(LINES);
        CallLines.register(LINES);

    }

    /**
     * Output keeps characters such as < and = as they are, writes null entries, and takes NaN or
     * Infinity instead of throwing.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .serializeSpecialFloatingPointValues().create();
    /**
     * ShadowLog writes lines like "W/MainActivity: text"; the lazy group stops at the first ": ",
     * so group 1 is "MainActivity".
     */
    private static final Pattern LOG_LINE = Pattern.compile("[VDIWEA]/(.*?): .*");
    /** Clock steps of a wait, with a moment of real time each for the app's own threads. */
    private static final long STEP_MS = 50;

    /** Every line printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /** The tags whose log lines print; React Native's own lines list the modules at the start. */
    private final Set<String> logTags = ConcurrentHashMap.newKeySet();
    /**
     * Both maps are keyed by the tag from a view line; prop reads both.
     */
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> viewManagers = new HashMap<>();
    private ActivityController<? extends Activity> front;
    /** The services the app started, created and started in turn. */
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Plays the script named by -Dscript. */
    @Test
    public void play() throws Exception {
        // Without -Dscript, Paths.get gets null and throws.
        AppHost host = start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            host.run(line);
        }
    }

    /**
     * Starts the app from its launcher activity on a phone whose Bluetooth LE is on, whose user
     * grants what the app asks, and that plays any sound.
     */
    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.logTags.add("ReactNative");
        Application app = RuntimeEnvironment.getApplication();
        // Set before the launch so log lines from the app's start already pass the tag filter.
        ShadowLog.stream = new PrintStream(host.logFilter(), true, "UTF-8");
        // Installed before the launch so JS calls made during start print too.
        ReactContext.setJSCallHandler(host::jsCall);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        // The field is null when the manifest asks for no permission.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // Every media source gets media info, so the app's sounds can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Alarms fire as the clock passes them; the analytics service's 15 s upload depends on
        // this.
        ShadowAlarmManager.setAutoSchedule(true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        host.print("start " + launcher.getComponent().getClassName());
        host.launch(launcher);
        // Runs what the launch posted and starts the services it asked for.
        host.settle();
        return host;
    }

    /** Runs one script line; blank lines and lines starting with # are skipped. */
    public void run(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        print("> " + trimmed);
        // Limit 2 keeps the rest of the line, inner spaces included, for the handler.
        String[] words = trimmed.split("\\s+", 2);
        Line handler = LINES.get(words[0]);
        if (handler == null) {
            throw new IllegalArgumentException("unknown line: " + trimmed);
        }
        handler.run(this, words.length > 1 ? words[1] : "");
        // Settling after every line lets the next line see its effects.
        settle();
    }

    /** Records the line; a script run also prints it. */
    public void print(String line) {
        // Output is a synchronized list because app threads and the server print too; readers
        // iterate a copy. Tests stay silent on stdout.
        output.add(line);
        if (System.getProperty("script") != null) {
            System.out.println(line);
        }
    }

    public Activity frontActivity() {
        return front.get();
    }

    public ReactInstanceManager reactInstanceManager() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager();
    }

    /** Runs what is due on the main looper and starts the services and activities the app asked for. */
    public void settle() throws Exception {
        // Services start before activities; each start idles the looper, since what it posts may
        // start more.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            print("service " + intent.getComponent().getClassName());
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Start ids count from 1: the first service gets 1, the second 2.
            services.add(Robolectric.buildService(serviceClass, intent).create().startCommand(0, services.size() + 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            print("activity " + intent.getComponent().getClassName() + " " + intent.getDataString()
                    + " " + json(intent.getExtras()));
            if (!intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue; // a system screen, such as a permission request, stays unopened
            }
            launch(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Advances the clock by that many milliseconds, running what falls due on the way. */
    public void advance(long ms) throws Exception {
        // wait 120 runs steps of 50, 50 and 20 ms; wait 0 runs none. The 1 ms sleep gives the
        // app's own threads real time to act.
        for (long done = 0; done < ms; done += STEP_MS) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - done)));
            // Settling in each step lets services and activities started mid-wait begin before the
            // clock moves on.
            settle();
        }
    }

    /** Brings the intent's activity to the front; the one before pauses, as on a phone. */
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The order follows Android: the old activity pauses before the new one is created and
        // stops only after the new one is visible.
        if (front != null) {
            front.pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass, intent).create();
        // An activity that finishes in onCreate, such as one that only forwards, is dropped and
        // the previous one resumes.
        if (next.get().isFinishing()) {
            next.destroy();
            if (front != null) {
                front.resume();
            }
            return;
        }
        next.start().postCreate(null).resume().visible();
        if (front != null) {
            front.stop();
        }
        front = next;
    }

    /** call Module.method args...: a JS call of a module's @ReactMethod with JSON arguments. */
    private static void call(AppHost host, String args) throws Exception {
        String[] words = args.trim().split("\\s+", 2);
        String[] names = words[0].split("\\.", 2);
        NativeModule module = host.reactInstanceManager().getNativeModule(names[0]);
        if (module == null) {
            throw new IllegalArgumentException("no module " + names[0]);
        }
        Method method = findMethod(module.getClass(), names[1], ReactMethod.class);
        List<JsonElement> values = jsonValues(words.length > 1 ? words[1] : "");
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        // next walks the JSON values in order and is skipped by callback and promise parameters;
        // too few values throw, extra ones are ignored.
        int next = 0;
        int answers = 0;
        for (Class<?> type : types) {
            answers += type == Callback.class || type == Promise.class ? 1 : 0;
        }
        for (int i = 0; i < types.length; i++) {
            // With several callbacks or promises, the parameter index tells them apart, as in
            // "Mod.m#2".
            String label = words[0] + (answers > 1 ? "#" + i : "");
            if (types[i] == Callback.class) {
                params[i] = (Callback) results -> host.print("callback " + label + " " + json(results));
            } else if (types[i] == Promise.class) {
                params[i] = (Promise) value -> host.print("promise " + label + " " + json(value));
            } else {
                // The generic type lets Gson decode lists and maps with their element types.
                params[i] = GSON.fromJson(values.get(next++), method.getGenericParameterTypes()[i]);
            }
        }
        method.invoke(module, params);
    }

    /** view Component tag: a view manager makes a view for that tag in the front activity. */
    private static void view(AppHost host, String args) {
        String[] words = args.trim().split("\\s+");
        ViewManager manager = host.reactInstanceManager().getViewManager(words[0]);
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + words[0]);
        }
        int tag = Integer.parseInt(words[1]);
        Activity activity = host.frontActivity();
        // The view gets the current React context, themed with the front activity.
        View view = manager.createView(tag,
                new ThemedReactContext(host.reactInstanceManager().getCurrentReactContext(), activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        host.views.put(tag, view);
        host.viewManagers.put(tag, manager);
    }

    /** prop tag name value: sets the view's @ReactProp of that name to the JSON value. */
    private static void prop(AppHost host, String args) throws Exception {
        // Limit 3 keeps the JSON value whole, spaces included.
        String[] words = args.trim().split("\\s+", 3);
        int tag = Integer.parseInt(words[0]);
        ViewManager manager = host.viewManagers.get(tag);
        for (Method method : manager.getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(words[1])) {
                // A @ReactProp setter takes the view first and the value second, so parameter 1
                // gives the value's type.
                method.invoke(manager, host.views.get(tag),
                        GSON.fromJson(JsonParser.parseString(words[2]), method.getGenericParameterTypes()[1]));
                return;
            }
        }
        throw new IllegalArgumentException("no prop " + words[1]);
    }

    /** link uri [extras]: a VIEW intent with the uri and a JSON object of extras, as a browser sends. */
    private static void link(AppHost host, String args) throws Exception {
        String[] words = args.trim().split("\\s+", 2);
        Application app = RuntimeEnvironment.getApplication();
        // The package restricts resolution to the app's own activities.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(words[0])).setPackage(app.getPackageName());
        if (words.length > 1) {
            for (Map.Entry<String, JsonElement> extra : JsonParser.parseString(words[1]).getAsJsonObject().entrySet()) {
                JsonPrimitive value = extra.getValue().getAsJsonPrimitive();
                if (value.isBoolean()) {
                    intent.putExtra(extra.getKey(), value.getAsBoolean());
                } else if (value.isNumber()) {
                    // Numbers go in as int extras, so a fraction is cut: 4.5 becomes 4.
                    intent.putExtra(extra.getKey(), value.getAsInt());
                } else {
                    intent.putExtra(extra.getKey(), value.getAsString());
                }
            }
        }
        intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        host.launch(intent);
    }

    /**
     * getMethods also holds inherited public methods; the first with that name and mark wins,
     * whatever its parameters.
     */
    static Method findMethod(Class<?> type, String name, Class<? extends java.lang.annotation.Annotation> mark) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(mark)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + type.getName());
    }

    /** The JSON values of a line, one after another; a bare word is a string. */
    static List<JsonElement> jsonValues(String text) throws Exception {
        List<JsonElement> values = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        // Checked before peeking, since peeking an empty document throws.
        if (text.trim().isEmpty()) {
            return values;
        }
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            values.add(JsonParser.parseReader(reader));
        }
        return values;
    }

    /** The value as JSON: maps, arrays and bundles the app hands on become objects and lists. */
    public static String json(Object value) {
        return GSON.toJson(plain(value));
    }

    /**
     * Object arrays and bundles are converted item by item; a bundle keeps its key set's order.
     */
    private static Object plain(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).toHashMap();
        }
        if (value instanceof JavaOnlyArray) {
            return ((JavaOnlyArray) value).toArrayList();
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Bundle) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : ((Bundle) value).keySet()) {
                map.put(key, plain(((Bundle) value).get(key)));
            }
            return map;
        }
        return value;
    }

    /** Prints each call the app makes to a JavaScript module. */
    private void jsCall(String module, String method, Object[] args) {
        // emit carries an event name and payload; receiveEvent carries a view tag, event name and
        // payload.
        if (method.equals("emit")) {
            print("event " + args[0] + " " + json(args[1]));
        } else if (method.equals("receiveEvent")) {
            print("view-event " + args[0] + " " + args[1] + " " + json(args[2]));
        } else {
            print("js " + module + "." + method + " " + json(args));
        }
    }

    /** Passes on the log lines of the enabled tags (all with "log *"). */
    private OutputStream logFilter() {
        // Bytes gather until a newline and decode as UTF-8 only then, so a multi-byte character is
        // never split; write is synchronized because several threads log.
        return new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                Matcher matcher = LOG_LINE.matcher(text);
                // Lines not of the "X/Tag: text" form never print, whatever tags are on.
                if (matcher.matches() && (logTags.contains(matcher.group(1)) || logTags.contains("*"))) {
                    print("log " + text);
                }
            }
        };
    }
}
