package com.dortano.multicriteriasdk.bean;

/**
 * A temperature reading and its time (yyyy-MM-dd HH:mm:ss).
 */
public class BaseDetectionData {

    private String testTime;
    /**
     * Both fields are text; this class neither parses nor checks them.
     */
    private String temperature;

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }
}
