/*
 * A mutable bean for the parsed config file, with one immutable ModelInfo per model entry. Setters
 * replace fields wholesale. models starts as an empty list, so getModels and toString work before
 * setModels is called. toString reads models.size(), so models must not be null when it is called.
 */
package com.qn.device.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置文件的内容：appId、允许的包名、版本、校验方式、能否连接其他设备与型号表
 */
public class FileData {

    private String appId;
    /** 逗号分隔的包名，为空时允许所有应用 */
    private String packageNames;
    private int version;
    /** 0 需要联网校验 */
    private int checkType;
    /** 1 允许连接型号表以外的设备 */
    private int connectOther;
    /**
     * getModels returns this list itself, so a caller that adds to it changes this object's model
     * table.
     */
    private List<ModelInfo> models = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(String packageNames) {
        this.packageNames = packageNames;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public int getConnectOther() {
        return connectOther;
    }

    public void setConnectOther(int connectOther) {
        this.connectOther = connectOther;
    }

    public List<ModelInfo> getModels() {
        return models;
    }

    public void setModels(List<ModelInfo> models) {
        this.models = models;
    }

    @Override
    public String toString() {
        // Prints only the number of models, not the entries themselves.
        return "FileData{appId='" + appId + "', packageNames='" + packageNames + "', version=" + version
                + ", checkType=" + checkType + ", connectOther=" + connectOther + ", models=" + models.size() + "}";
    }

    /**
     * 型号表中的一项：内部型号、型号名称与计算方法
     */
    public static class ModelInfo {
        private final String modelId;
        private final String name;
        private final int modelType;

        /**
         * All three fields are final with no setters, so changing an entry means building a new
         * ModelInfo.
         */
        public ModelInfo(String modelId, String name, int modelType) {
            this.modelId = modelId;
            this.name = name;
            this.modelType = modelType;
        }

        public String getModelId() {
            return modelId;
        }

        public String getName() {
            return name;
        }

        public int getModelType() {
            return modelType;
        }
    }
}
