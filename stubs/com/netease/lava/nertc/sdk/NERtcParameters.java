// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.nertc.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the NERTC engine's parameter set (the engine is not served by any registry): keyed
 * values handed to {@link NERtcEx#setParameters}.
 */
public class NERtcParameters {

    public static final Key KEY_AUTO_SUBSCRIBE_AUDIO = new Key("auto_subscribe_audio");
    public static final Key KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key("video_local_preview_mirror");
    public static final Key KEY_VIDEO_ENCODE_MODE = new Key("video_encode_mode");
    public static final Key KEY_VIDEO_DECODE_MODE = new Key("video_decode_mode");
    public static final Key KEY_SERVER_RECORD_SPEAKER = new Key("server_record_speaker");
    public static final Key KEY_SERVER_RECORD_AUDIO = new Key("server_record_audio");
    public static final Key KEY_SERVER_RECORD_VIDEO = new Key("server_record_video");
    public static final Key KEY_SERVER_RECORD_MODE = new Key("server_record_mode");
    public static final Key KEY_PUBLISH_SELF_STREAM = new Key("publish_self_stream");

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void set(Key key, Object value) {
        values.put(key.name, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Key {
        private final String name;

        private Key(String name) {
            this.name = name;
        }

        public static Key createSpecializedKey(String name) {
            return new Key(name);
        }
    }
}
