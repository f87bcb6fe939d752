package com.zallelia.analytics;

import android.util.Log;

import com.zallelia.MainApplication;
import com.zallelia.android_upgrade.HttpUtils;
import com.zallelia.utils.MMKVTools;
import com.alveno.nim.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide uploader for the analytics records kept in MMKV.
 */
public class JuseAnalyticsUtils {
    public static JuseAnalyticsUtils getInstance() {
        return JuseAnalyticsUtilsHolder.instance;
    }
    /**
     * The holder class creates the instance lazily on first getInstance, with thread safety from
     * JVM class initialisation.
     */
    private static class JuseAnalyticsUtilsHolder {
        private final static JuseAnalyticsUtils instance = new JuseAnalyticsUtils();
    }

    /** Set while an upload is in flight. */
    private final AtomicBoolean uploading = new AtomicBoolean();

    public void pushData() {
        Log.i("JuseAnalyticsUtils", "上传埋点数据");
        // The snapshot of keys is taken here. Records added after this line are not in this
        // upload.
        String[] allKeys = MMKVTools.getInstance().getAllKey();
        if (allKeys == null || allKeys.length == 0) {
            Log.d("JuseAnalyticsUtils", "没有数据需要上传");
            return;
        }
        // A push while an upload is in flight sends nothing; its records go with the next push.
        if (!uploading.compareAndSet(false, true)) {
            return;
        }

        JSONObject obj = new JSONObject();
        JSONArray events = new JSONArray();

        try {
            // A record that fails to parse is left out of the upload; the others are still sent.
            for (int i = 0; i<allKeys.length; i++) {
                String jsonStr = MMKVTools.getInstance().getString(allKeys[i], "");
                try {
                    events.put(new JSONObject(jsonStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A null userId or staffId is left out by JSONObject.put, so the payload omits that
            // field.
            obj.put("traceId", MainApplication.traceId);
            obj.put("platform", "GYTJK");
            obj.put("userId", JuseAnalyticsModule.userId);
            obj.put("staffId", JuseAnalyticsModule.staffId);
            obj.put("eventInfoList", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String payload = obj.toString();
        Log.i("上传的数据->", payload);

        // 发送请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url;
                try {
                    // Config.NODE_ENV picks the host. Any unknown value falls back to the
                    // production host.
                    if ("development".equals(Config.NODE_ENV)) {
                        url = "https://hlwdev.analytics.example/dataAPI/";
                    } else if ("testing".equals(Config.NODE_ENV)) {
                        url = "https://hlwtest.analytics.example/dataAPI/";
                    }  else if ("pre-release".equals(Config.NODE_ENV)) {
                        url = "https://hlw.analytics.example/dataAPI/";
                    } else {
                        url = "https://hlw.analytics.example/dataAPI/";
                    }
                    url += "kafka/send";
                    String result = HttpUtils.sendPost(url, payload);
                    Log.i("JuseAnalyticsUtils", "上传服务器->" + url);
                    Log.i("获取到数据result", result);
                    // The snapshot's records, one that failed to parse among them, are deleted only
                    // when the server returns JSON with code 200. Any other reply keeps them for the
                    // next attempt; records stored since the snapshot stay for the next upload.
                    if (!HttpUtils.NO_REPLY.equals(result)) {
                        JSONObject resultObj = new JSONObject(result);
                        Log.i("获取到数据result", resultObj.toString());
                        int status =resultObj.getInt("code");
                        if (status == 200) {
                            MMKVTools.getInstance().removeKeys(allKeys);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    uploading.set(false);
                }

            }
        }).start();
    }
}
