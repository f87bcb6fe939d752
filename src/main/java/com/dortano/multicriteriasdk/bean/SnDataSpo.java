package com.dortano.multicriteriasdk.bean;

/**
 * An oximeter reading: the blood oxygen saturation in percent.
 */
public class SnDataSpo {

    /**
     * Kept as text; nothing here checks that it holds a number.
     */
    private String spo2Result;

    public void setSpo2Result(String spo2Result) {
        this.spo2Result = spo2Result;
    }
}
