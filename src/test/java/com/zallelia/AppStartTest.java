/*
 * Checks what AppHost.start leaves behind: the application class, a trace id, the main activity in
 * front, and native modules reachable by their JS names. It also checks the deep-link activity,
 * the AVSound module and the Alipay module. Most tests start the app through AppHost and drive it
 * with script lines, while the deep-link test builds its activity directly and reads the started
 * intent from the shadow application.
 */
package com.zallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallelia.AVSound.AVPlaySoundModule;
import com.zallelia.alipay.AlipayModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartCreatesTheAppAndEveryModuleUnderItsJsName() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertNotNull(MainApplication.traceId);
        assertTrue(host.frontActivity() instanceof MainActivity);
        assertTrue(host.reactInstanceManager().getNativeModule("AVSound") instanceof AVPlaySoundModule);
        assertTrue(host.reactInstanceManager().getNativeModule("Alipay") instanceof AlipayModule);
        // The React context's current activity must be the same object the host brought to the
        // front, not another instance.
        assertSame(host.frontActivity(), host.reactInstanceManager().getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void deepLinkReachesMainActivityWithItsDataAndExtrasAndFinishes() throws Exception {
        AppHost.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zallelia://order?id=42")).putExtra("from", "sms");
        // Building the activity with only create() is enough here, since the test checks that it
        // finishes and forwards during creation.
        ActivityController<DeepLinkActivity> deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).create();

        assertTrue(deepLink.get().isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("zallelia://order?id=42", started.getDataString());
        assertEquals("sms", started.getStringExtra("from"));
    }

    @Test
    public void avSoundPlaysTheNamedSoundAndLogsAnUnknownName() throws Exception {
        AppHost host = AppHost.start();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the app creates, so the test can count plays and
        // read their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        host.run("call AVSound.AVPlaySound ding");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Enables the MainActivity tag first, so the warning about the unknown name reaches
        // host.output.
        host.run("log MainActivity");
        host.run("call AVSound.AVPlaySound nosuchsound");
        // The count stays at 1, because an unknown name creates no new player.
        assertEquals(1, players.size());
        assertTrue(host.output.contains("log W/MainActivity: no sound named nosuchsound"));
    }

    @Test
    public void alipayResolvesWithTheUnpaidResultEveryEntryAString() throws Exception {
        AppHost host = AppHost.start();
        host.run("call Alipay.pay \"biz_content=order-42\"");
        String result = null;
        // The promise resolves at its own pace, so the loop advances the clock 50 ms at a time, up
        // to 100 rounds, until a promise line shows up.
        for (int i = 0; i < 100 && result == null; i++) {
            host.advance(50);
            for (String line : new ArrayList<>(host.output)) {
                // 19 is the length of "promise Alipay.pay ", so the substring is the JSON the
                // promise resolved with.
                result = line.startsWith("promise Alipay.pay ") ? line.substring(19) : result;
            }
        }
        JsonObject map = JsonParser.parseString(result).getAsJsonObject();
        assertEquals("6001", map.get("resultStatus").getAsString());
        for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
            // Every value in the result map must be a JSON string, and the key names the entry
            // that is not.
            assertTrue(entry.getKey(), entry.getValue().getAsJsonPrimitive().isString());
        }
    }
}
