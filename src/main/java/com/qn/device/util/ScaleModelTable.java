/*
 * Holds the model list of the last configuration passed to update, keyed by modelId, together with
 * that file's appId, version and connect-other flag. update replaces everything at once, and
 * lookup and containsModel read the map under the same class lock.
 */
package com.qn.device.util;

import com.qn.device.model.FileData;

import java.util.HashMap;
import java.util.Map;

/**
 * 型号表：内部型号到型号名称与计算方法。为空，直到通过校验的配置文件由 update 填入。
 */
public class ScaleModelTable {

    /** 查不到的型号：名称 "Scale"，计算方法 0 */
    private static final FileData.ModelInfo UNKNOWN = new FileData.ModelInfo("0000", "Scale", 0);

    private static final Map<String, FileData.ModelInfo> MODELS = new HashMap<>();

    /** 配置文件的 appId */
    public static String appId = "";
    /** 配置文件的版本 */
    public static int version;
    /** 1 允许连接型号表以外的设备 */
    public static int connectOtherFlag;

    /**
     * 以配置文件的内容替换整个表
     */
    public static synchronized void update(FileData fileData) {
        appId = fileData.getAppId() == null ? "" : fileData.getAppId();
        version = fileData.getVersion();
        connectOtherFlag = fileData.getConnectOther();
        // Clearing first drops models from an earlier file; when modelIds are duplicated, the
        // later entry wins.
        MODELS.clear();
        for (FileData.ModelInfo model : fileData.getModels()) {
            MODELS.put(model.getModelId(), model);
        }
    }

    /**
     * 型号信息，查不到时为名称 "Scale"、计算方法 0 的默认项
     */
    public static synchronized FileData.ModelInfo lookup(String modelId) {
        FileData.ModelInfo model = MODELS.get(modelId);
        return model == null ? UNKNOWN : model;
    }

    /**
     * Tells a listed model apart from the UNKNOWN fallback, which lookup alone cannot do.
     */
    public static synchronized boolean containsModel(String modelId) {
        return MODELS.containsKey(modelId);
    }
}
