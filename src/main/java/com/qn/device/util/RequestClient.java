/*
 * Sends JSON POST requests to two servers, reading each base address from a system property at
 * call time and appending a fixed path for each request. Both public calls go through post. It
 * throws an IOException when the property is unset, when the status is not 2xx or when the
 * transfer breaks, and otherwise returns the response body as UTF-8 text.
 */
package com.qn.device.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 的网络请求：配置服务器与秤云端。两者的地址都来自设置（系统属性 qn.config.url、
 * qn.cloud.url），没有设置时请求失败
 */
public class RequestClient {

    public static final String CONFIG_URL_SETTING = "qn.config.url";
    public static final String CLOUD_URL_SETTING = "qn.cloud.url";

    /**
     * 向配置服务器请求该 appId 的配置，返回服务器的（加密的）应答
     */
    public static String requestConfig(String appId) throws IOException, JSONException {
        return post(CONFIG_URL_SETTING, "/config", new JSONObject().put("app_id", appId));
    }

    /**
     * 向秤云端注册 WiFi 秤的 mac，返回云端的 JSON 应答（code 为 "20000" 时成功）
     */
    public static String registerDevice(String appId, String mac, String modelId)
            throws IOException, JSONException {
        return post(CLOUD_URL_SETTING, "/device/register",
                new JSONObject().put("app_id", appId).put("mac", mac).put("model_id", modelId));
    }

    private static String post(String setting, String path, JSONObject body) throws IOException {
        String base = System.getProperty(setting);
        if (base == null || base.isEmpty()) {
            throw new IOException("没有设置服务器地址:" + setting);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division accepts any 2xx status: 204 / 100 is 2, while 404 / 100 is 4 and
            // throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("服务器拒绝:" + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return FileStore.read(in);
            }
        } finally {
            // Disconnecting in finally releases the connection on success and on every exception
            // path.
            connection.disconnect();
        }
    }
}
