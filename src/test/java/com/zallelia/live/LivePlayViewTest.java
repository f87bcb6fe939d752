/*
 * Drives a LivePlayView under view id 11 through AppHost lines. Each player call prints as a
 * V2TXLivePlayer debug log line, and each player event prints as a view-event line, so every test
 * checks host.output after a prop line. Props given before the url are kept and reach the player
 * once it starts. The last test checks JuseUtils.bundleToWritableMap on its own.
 */
package com.zallelia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.react.common.MapBuilder;
import com.zallelia.AppHost;
import com.zallelia.utils.JuseUtils;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePlayViewTest {
    /**
     * The quotes are part of the value because prop lines carry their values as JSON.
     */
    private static final String URL = "\"rtmp://localhost/live/room1\"";
    private AppHost host;

    @Before
    public void startWithAView() throws Exception {
        host = AppHost.start();
        // The player's calls print only because this tag is logged; without this line the log
        // assertions would find nothing.
        host.run("log V2TXLivePlayer");
        host.run("view LivePlayView 11");
    }

    @Test
    public void streamUrlPlaysWithEventsUnderTheExportedNamesAndMinusOneStops() throws Exception {
        Map exported = host.reactInstanceManager().getViewManager("LivePlayView").getExportedCustomDirectEventTypeConstants();
        // Each Events value must be exported under its own name as its registrationName, so the
        // count and every entry have to match.
        assertEquals(LivePlayView.Events.values().length, exported.size());
        for (LivePlayView.Events event : LivePlayView.Events.values()) {
            assertEquals(MapBuilder.of("registrationName", event.toString()), exported.get(event.toString()));
        }

        host.run("prop 11 url \"\"");
        // An empty url starts no player: the last output is still the host's echo of the command.
        assertEquals("> prop 11 url \"\"", last());
        host.run("prop 11 url " + URL);
        assertTrue(host.output.containsAll(Arrays.asList(
                "view-event 11 onConnected {\"url\":" + URL + "}",
                "view-event 11 onVideoLoading {\"url\":" + URL + "}",
                "view-event 11 onVideoPlaying {\"firstPlay\":true}")));
        // The url "-1" stops playback instead of opening a stream.
        host.run("prop 11 url \"-1\"");
        assertEquals("log D/V2TXLivePlayer: stopPlay", last());
    }

    @Test
    public void aSecondUrlStopsTheFirstPlayerBeforeItPlays() throws Exception {
        host.run("prop 11 url " + URL);
        host.run("prop 11 url \"rtmp://localhost/live/room2\"");
        int second = host.output.indexOf("log D/V2TXLivePlayer: startPlay rtmp://localhost/live/room2");
        // The first player's stopPlay is the output line directly before the second url's
        // startPlay.
        assertEquals("log D/V2TXLivePlayer: stopPlay", host.output.get(second - 1));
    }

    @Test
    public void renderAndAudioPropsReachThePlayer() throws Exception {
        host.run("prop 11 url " + URL);
        // Each pair is a prop and the last log line it should produce. Rotation 45 is not a
        // quarter turn and falls back to Rotation0, fullScreen true turns to Rotation90, a null
        // fillMode means Fit, and the volume is clamped to 0..100, so 150 gives 100 and -5 gives
        // 0.
        String[][] props = {
                {"rotation 180", "setRenderRotation V2TXLiveRotation180"},
                {"rotation 45", "setRenderRotation V2TXLiveRotation0"},
                {"fullScreen true", "setRenderRotation V2TXLiveRotation90"},
                {"fillMode \"fill\"", "setRenderFillMode V2TXLiveFillModeFill"},
                {"fillMode null", "setRenderFillMode V2TXLiveFillModeFit"},
                {"pause true", "pauseVideo"},
                {"pause false", "resumeVideo"},
                {"volume 150", "setPlayoutVolume 100"},
                {"volume -5", "setPlayoutVolume 0"}};
        for (String[] prop : props) {
            host.run("prop 11 " + prop[0]);
            assertEquals("log D/V2TXLivePlayer: " + prop[1], last());
        }
        host.run("prop 11 fullScreen false");
        // fullScreen false makes no player call; only the echo follows.
        assertEquals("> prop 11 fullScreen false", last());
    }

    @Test
    public void settingsGivenBeforeTheUrlReachThePlayer() throws Exception {
        // These are given while no url is set, so the player must take them when it starts.
        for (String prop : new String[]{"rotation 180", "fillMode \"fit\"", "pause true", "volume 30"}) {
            host.run("prop 11 " + prop);
        }
        host.run("prop 11 url " + URL);
        assertTrue(host.output.containsAll(Arrays.asList("log D/V2TXLivePlayer: setRenderRotation V2TXLiveRotation180",
                "log D/V2TXLivePlayer: setRenderFillMode V2TXLiveFillModeFit", "log D/V2TXLivePlayer: pauseVideo",
                "log D/V2TXLivePlayer: setPlayoutVolume 30")));
    }

    @Test
    public void droppingAPlayingViewStopsItsPlayer() throws Exception {
        host.run("prop 11 url " + URL);
        // Dropping the view through its view manager has to end playback.
        host.reactInstanceManager().getViewManager("LivePlayView").onDropViewInstance(host.frontActivity().findViewById(11));
        assertEquals("log D/V2TXLivePlayer: stopPlay", last());
    }

    @Test
    public void streamThePlayerCannotOpenReportsOnError() throws Exception {
        // The player cannot open an ftp stream, so only onError is sent and no connection event
        // appears.
        host.run("prop 11 url \"ftp://localhost/live/room1\"");
        assertEquals("view-event 11 onError {\"url\":\"ftp://localhost/live/room1\"}", last());
        assertFalse(host.output.toString().contains("onConnected"));
    }

    @Test
    public void bundleBecomesAMapOfItsValuesAndNullAnEmptyMap() {
        Bundle bundle = new Bundle();
        bundle.putInt("code", -2);
        bundle.putLong("ts", 5L);
        bundle.putBoolean("ok", false);
        bundle.putString("url", null);
        bundle.putStringArray("list", new String[0]);
        // An int stays an int, while the long 5 comes back as the double 5.0. A null string keeps
        // its key with a null value, and a string array becomes a single String rather than a
        // list.
        Map<String, Object> map = JuseUtils.bundleToWritableMap(bundle).toHashMap();
        assertEquals(-2, map.get("code"));
        assertEquals(5.0, map.get("ts"));
        assertEquals(false, map.get("ok"));
        assertTrue(map.containsKey("url") && map.get("url") == null);
        assertTrue(map.get("list") instanceof String);
        // A null bundle gives an empty map rather than failing.
        assertTrue(JuseUtils.bundleToWritableMap(null).toHashMap().isEmpty());
    }

    private String last() {
        return host.output.get(host.output.size() - 1);
    }
}
