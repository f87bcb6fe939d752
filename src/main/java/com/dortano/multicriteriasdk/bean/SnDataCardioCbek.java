package com.dortano.multicriteriasdk.bean;

/**
 * A cardio analyser reading: glucose and blood lipid values as the meter writes them (a number,
 * ">" or "<" before it past the meter's range, H or L for glucose, "----" when not measured).
 */
public class SnDataCardioCbek {

    private String testTime;
    /**
     * Kept as text rather than a number: besides a plain value the meter can write a range marker
     * before it, H or L, or "----", and a numeric field could not hold any of these.
     */
    private String glucose;
    private String valueChol;
    private String valueHdlChol;
    private String valueTrig;
    private String valueCalcLdl;
    private String nonHdlc;
    private String valueTcHdl;
    private String ldlcHdlc;

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public void setGlucose(String glucose) {
        this.glucose = glucose;
    }

    public void setValueChol(String valueChol) {
        this.valueChol = valueChol;
    }

    public void setValueHdlChol(String valueHdlChol) {
        this.valueHdlChol = valueHdlChol;
    }

    public void setValueTrig(String valueTrig) {
        this.valueTrig = valueTrig;
    }

    public void setValueCalcLdl(String valueCalcLdl) {
        this.valueCalcLdl = valueCalcLdl;
    }

    public void setNonHdlc(String nonHdlc) {
        this.nonHdlc = nonHdlc;
    }

    public void setValueTcHdl(String valueTcHdl) {
        this.valueTcHdl = valueTcHdl;
    }

    public void setLdlcHdlc(String ldlcHdlc) {
        this.ldlcHdlc = ldlcHdlc;
    }
}
