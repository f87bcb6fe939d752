/*
 * Parses decrypted configuration text as JSON into a FileData whose scalar fields and model list
 * come from the matching keys, returning null for null text or any JSON error. A missing appId, or
 * a model entry without modelId, throws inside the try, so one bad model discards the whole file
 * rather than only that entry.
 */
package com.qn.device.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.model.FileData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析解密后的配置文件内容（JSON：appId、packageNames、version、checkType、connectOther，
 * models 为 modelId、name、modelType 的数组）
 */
public class FileDecoder {

    /**
     * 配置内容转为 FileData；内容为空、不是这样的 JSON 或没有 appId 时为 null
     */
    public static FileData decode(String text) {
        // Empty text passes this check but fails in the JSONObject constructor, so it also ends as
        // null through the catch.
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            FileData fileData = new FileData();
            fileData.setAppId(json.getString("appId"));
            fileData.setPackageNames(json.optString("packageNames", ""));
            fileData.setVersion(json.optInt("version"));
            fileData.setCheckType(json.optInt("checkType"));
            fileData.setConnectOther(json.optInt("connectOther"));
            JSONArray models = json.optJSONArray("models");
            for (int i = 0; models != null && i < models.length(); i++) {
                JSONObject model = models.getJSONObject(i);
                fileData.getModels().add(new FileData.ModelInfo(model.getString("modelId"),
                        model.optString("name", "Scale"), model.optInt("modelType")));
            }
            return fileData;
        } catch (JSONException e) {
            QNLogUtils.logAndWrite("FileDecoder", "配置内容解析失败:" + e.getMessage());
            return null;
        }
    }
}
