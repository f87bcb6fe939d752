package com.dortano.multicriteriasdk.bean;

import com.google.gson.Gson;

/**
 * One reading of a device; only the part of the device's kind is set.
 */
public class DeviceDetectionData {

    private String createTime;
    private SnDataSpo snDataSpo;
    private BaseDetectionData snDataTemp;
    private SnDataCardioCbek snDataCardioCbek;

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setSnDataSpo(SnDataSpo snDataSpo) {
        this.snDataSpo = snDataSpo;
    }

    public void setSnDataTemp(BaseDetectionData snDataTemp) {
        this.snDataTemp = snDataTemp;
    }

    public void setSnDataCardioCbek(SnDataCardioCbek snDataCardioCbek) {
        this.snDataCardioCbek = snDataCardioCbek;
    }

    /** The reading as JSON. */
    @Override
    public String toString() {
        // By default Gson leaves out null fields, so only the part of the device's kind appears in
        // the JSON.
        return new Gson().toJson(this);
    }
}
