/*
 * Serializable record of one weighing. The create factory fills the raw fields: source, time,
 * weight, two impedances and the method. The package-private body-composition fields are written
 * only by ScaleMeasuredBean.generate in the same package and have getters but no setters. They
 * stay 0 when generate stops early, with only bmi set when there is weight and height but no
 * usable impedance.
 */
package com.dravanex.scale.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 一次测量：秤给出的体重与阻抗，以及 ScaleMeasuredBean.generate 算出的身体成分
 */
public class BleScaleData implements Serializable {

    private String mac;
    private Date measureTime;
    /** 体重，kg */
    private double weight;
    /**
     * Flag passed in unchanged by create. This class never changes it.
     */
    private boolean hasMeasured;
    private int resistance50;
    private int resistance500;
    /**
     * The two true impedances start equal to the raw ones in create. Their own setters let them be
     * changed apart from the raw values. generate reads trueResistance50, not resistance50.
     */
    private int trueResistance50;
    private int trueResistance500;
    /** 计算方法（型号表中的 modelType 或用户体型得到的算法） */
    private int method;

    // 身体成分，由 ScaleMeasuredBean.generate 填入；没有阻抗时只有 bmi
    double bmi;
    /**
     * Percent of net weight, rounded to one decimal.
     */
    double bodyFat;
    /**
     * Percent: body fat times 0.8 for men or 0.87 for women.
     */
    double subcutaneousFat;
    /**
     * Level clamped to 1..30, computed from BMI and age.
     */
    double visceralFat;
    /**
     * Percent of net weight. Water is taken as 73% of lean mass.
     */
    double bodyWater;
    double muscleRate;
    /**
     * Unlike the rate fields, this is in kg: 5% of lean mass.
     */
    double bone;
    /**
     * Whole kcal from 370 + 21.6 × lean mass, stored in a double.
     */
    double bmr;
    /**
     * Code 1..9 from the fat-level and muscle-level grid in ScaleMeasuredBean.shapeOf.
     */
    int bodyShape;
    double protein;
    /**
     * Kg, clamped to between 25% and 95% of net weight.
     */
    double leanBodyWeight;
    double muscleMass;
    /**
     * Age plus half the fat-rate gap from 16 (men) or 26 (women), never below 1. For example, age
     * 30 and 20% fat for a man gives 30 + 2 = 32.
     */
    int bodyAge;

    /**
     * 一次读数：两个阻抗原样作为真实阻抗
     */
    public static BleScaleData create(String mac, double weight, Date measureTime, int resistance50,
                                      int resistance500, boolean hasMeasured, int method) {
        // Body-composition fields are left at 0 here. They are filled in later by
        // ScaleMeasuredBean.generate.
        BleScaleData data = new BleScaleData();
        data.mac = mac;
        data.weight = weight;
        data.measureTime = measureTime;
        data.resistance50 = resistance50;
        data.resistance500 = resistance500;
        data.trueResistance50 = resistance50;
        data.trueResistance500 = resistance500;
        data.hasMeasured = hasMeasured;
        data.method = method;
        return data;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isHasMeasured() {
        return hasMeasured;
    }

    public void setHasMeasured(boolean hasMeasured) {
        this.hasMeasured = hasMeasured;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getTrueResistance50() {
        return trueResistance50;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public int getTrueResistance500() {
        return trueResistance500;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyFat() {
        return bodyFat;
    }

    public double getSubcutaneousFat() {
        return subcutaneousFat;
    }

    public double getVisceralFat() {
        return visceralFat;
    }

    public double getBodyWater() {
        return bodyWater;
    }

    public double getMuscleRate() {
        return muscleRate;
    }

    public double getBone() {
        return bone;
    }

    public double getBmr() {
        return bmr;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public double getProtein() {
        return protein;
    }

    public double getLeanBodyWeight() {
        return leanBodyWeight;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    /**
     * Prints only a subset of fields. Water, bone, BMR, shape and the other composition values are
     * omitted.
     */
    @Override
    public String toString() {
        return "BleScaleData{mac='" + mac + "', measureTime=" + measureTime + ", weight=" + weight
                + ", resistance50=" + resistance50 + ", resistance500=" + resistance500 + ", bmi=" + bmi
                + ", bodyFat=" + bodyFat + ", muscleRate=" + muscleRate + ", bodyAge=" + bodyAge + "}";
    }
}
