/*
 * Stores page and event records from JavaScript in MMKV and starts an upload batch once enough are
 * stored. userId and staffId are static so JuseAnalyticsUtils.pushData can add them to each
 * upload; until they are set, they hold null.
 */
package com.zallelia.analytics;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zallelia.utils.MMKVTools;

import org.json.JSONException;
import org.json.JSONObject;

public class JuseAnalyticsModule extends ReactContextBaseJavaModule {

    public static String userId;
    public static String staffId;
    private ReactApplicationContext context;

    public JuseAnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "JuseAnalyticsModule";
    }

    @ReactMethod
    public void setUserId(String id) {
        userId = id;
    }

    @ReactMethod
    public void setStaffId(String id) {
        staffId = id;
    }

    @ReactMethod
    public void onPageStart(String id, String content) {
        long createTime = System.currentTimeMillis();

        JSONObject obj = new JSONObject();
        try {
            obj.put("eventId", id);
            obj.put("type", "router");
            obj.put("content", content);
            obj.put("createTime", createTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The record's key is its creation time in milliseconds as text, and its value is the JSON
        // string.
        MMKVTools.getInstance().setString(String.valueOf(createTime), obj.toString());

        String[] allKeys = MMKVTools.getInstance().getAllKey();
        // 如果存储的埋点数据>=10个,开始消费上传
        if (allKeys != null && allKeys.length >= 10) {
            Log.i("JuseAnalyticsModule", "埋点超过" + allKeys.length + "个触发一次");
            JuseAnalyticsUtils.getInstance().pushData();
        }
    }

    @ReactMethod
    public void onPageEnd(String id) {
    }

    @ReactMethod
    public void onEvent(String id, String content) {
        // Builds the same record as onPageStart, with type "event" instead of "router", and
        // applies the same threshold.
        long createTime = System.currentTimeMillis();

        JSONObject obj = new JSONObject();
        try {
            obj.put("eventId", id);
            obj.put("type", "event");
            obj.put("content", content);
            obj.put("createTime", createTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MMKVTools.getInstance().setString(String.valueOf(createTime), obj.toString());

        String[] allKeys = MMKVTools.getInstance().getAllKey();
        // 如果存储的埋点数据>=10个,开始消费上传
        if (allKeys != null && allKeys.length >= 10) {
            Log.i("JuseAnalyticsModule", "埋点超过" + allKeys.length + "个触发一次");
            JuseAnalyticsUtils.getInstance().pushData();
        }
    }
}
