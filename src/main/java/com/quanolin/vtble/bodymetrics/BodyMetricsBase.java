/*
 * Stores one measurement and profile in fields, then asks a subclass's abstract getters for every
 * composition value, category and reference range and collects the results in a JSONObject. The
 * getters take no arguments, so calculate sets all five fields before calling any of them. It is
 * synchronized because a concurrent call would overwrite those inputs midway. Doubles and range
 * bounds are rounded to one decimal half up, integers are stored as returned, and categories are
 * stored by enum constant name.
 */
package com.quanolin.vtble.bodymetrics;

import com.quanolin.vtble.NumberFormatter;
import com.quanolin.vtble.Scale.ScaleInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body-composition algorithm of the VTBLE SDK: holds one measurement (weight in kg, impedance in
 * ohms) and the user's profile (height in cm, age in years, gender 0 for male), and turns the
 * values a subclass computes from them into the details of a body-composition reading.
 */
public abstract class BodyMetricsBase {
    /**
     * Inputs of the current calculate call, overwritten by each call and read by the getters while
     * it runs.
     */
    protected double height;
    protected double weight;
    protected double age;
    protected double impedance;
    protected int gender;

    /**
     * Computes the body composition of one measurement for the given profile: each value rounded
     * to one decimal, each category by name and each range as the array of its bounds.
     */
    public synchronized JSONObject calculate(double weight, double impedance, double height, double age, int gender) throws JSONException {
        this.weight = weight;
        this.impedance = impedance;
        this.height = height;
        this.age = age;
        this.gender = gender;

        JSONObject json = new JSONObject();
        // Weight and impedance are echoed back rounded, so an impedance of 500 appears as 500.0.
        put(json, "weight", weight);
        put(json, "impedance", impedance);
        put(json, "bmi", getBmi());
        put(json, "bodyFatRate", getBodyFatRate());
        put(json, "fatWeight", getFatWeight());
        put(json, "fatMass", getFatMass());
        put(json, "fatMassPercent", getFatMassPercent());
        put(json, "fatFreeWeight", getFatFreeWeight());
        put(json, "nonFatMass", getNonFatMass());
        put(json, "excessFat", getExcessFat());
        put(json, "visceralFat", getVisceralFat());
        put(json, "muscleMass", getMuscleMass());
        put(json, "musclePercent", getMusclePercent());
        put(json, "muscleDeficit", getMuscleDeficit());
        put(json, "boneMass", getBoneMass());
        put(json, "boneMassPercent", getBoneMassPercent());
        put(json, "proteinMass", getProteinMass());
        put(json, "proteinPercent", getProteinPercent());
        put(json, "bodyWater", getBodyWater());
        // These four integers are stored unrounded, exactly as the subclass returns them.
        json.put("basalMetabolism", getBasalMetabolism());
        json.put("bodyAge", getBodyAge());
        json.put("metabolicAge", getMetabolicAge());
        json.put("healthScore", getHealthScore());
        // Categories are written by constant name, so renaming an enum constant changes the JSON;
        // a null from the getter throws a NullPointerException here.
        json.put("obesityLevel", getObesityLevel().name());
        json.put("bodyShape", getBodyShape().name());
        json.put("nutritionState", getNutritionState().name());
        // Each range is written as an array of its bounds in the order the getter returns them,
        // each bound rounded; an empty array stays empty.
        put(json, "weightRanges", getWeightRanges());
        put(json, "standardWeightRange", getStandardWeightRange());
        put(json, "fatRateLevels", getFatRateLevels());
        put(json, "fatMassBounds", getFatMassBounds());
        put(json, "thresholdLevels", getThresholdLevels());
        put(json, "scaledThresholds", getScaledThresholds());
        put(json, "leanMassPercentRange", getLeanMassPercentRange());
        put(json, "leanMassRange", getLeanMassRange());
        put(json, "muscleMassRange", getMuscleMassRange());
        put(json, "proteinRange", getProteinRange());
        put(json, "basalMetabolismRange", getBasalMetabolismRange());
        put(json, "subcutaneousFatRange", getSubcutaneousFatRange());
        put(json, "visceralFatRange", getVisceralFatRange());
        put(json, "skeletalMuscleRange", getSkeletalMuscleRange());
        put(json, "bodyWaterPercentRange", getBodyWaterPercentRange());
        put(json, "bodyWaterRange", getBodyWaterRange());
        return json;
    }

    private static void put(JSONObject json, String name, double value) throws JSONException {
        // Rounding goes through the decimal text of the double, so 22.45 becomes 22.5 rather than
        // being pulled down by its binary value.
        json.put(name, NumberFormatter.round(value, 1));
    }

    private static void put(JSONObject json, String name, double[] bounds) throws JSONException {
        JSONArray array = new JSONArray();
        for (double bound : bounds) {
            array.put(NumberFormatter.round(bound, 1));
        }
        json.put(name, array);
    }

    /** Gender 0 is male, any other value female. */
    protected boolean isMale() {
        return gender == 0;
    }

    /** Weight over height in metres squared. */
    public double getBmi() {
        // Example: 70 kg at 175 cm gives 70 / 1.75² ≈ 22.86, stored as 22.9; a height of 0 makes
        // it infinite, and calculate then throws a NumberFormatException when rounding it.
        return weight / Math.pow(height / 100.0d, 2.0d);
    }

    /** Fat in kg: the body fat rate's share of the weight. */
    protected double getFatWeight() {
        // Example: 70 kg at a 20.0 percent fat rate gives 14.0 kg; the rate comes from the
        // subclass's getBodyFatRate.
        return weight * getBodyFatRate() / 100.0d;
    }

    /**
     * Each range getter must return a non-null array, since put iterates it directly and a null
     * throws a NullPointerException.
     */
    protected abstract double[] getWeightRanges();

    protected abstract double[] getFatRateLevels();

    protected abstract double[] getFatMassBounds();

    protected abstract double[] getThresholdLevels();

    protected abstract double[] getScaledThresholds();

    protected abstract double[] getLeanMassPercentRange();

    protected abstract double[] getLeanMassRange();

    protected abstract double[] getMuscleMassRange();

    protected abstract double[] getProteinRange();

    protected abstract double[] getBasalMetabolismRange();

    protected abstract double[] getSubcutaneousFatRange();

    protected abstract double[] getVisceralFatRange();

    protected abstract double[] getSkeletalMuscleRange();

    protected abstract double[] getBodyWaterPercentRange();

    protected abstract double[] getBodyWaterRange();

    protected abstract double[] getStandardWeightRange();

    protected abstract double calcFatFreeMass();

    /**
     * Besides being written under bodyFatRate, this value also drives getFatWeight, so it affects
     * two keys.
     */
    protected abstract double getBodyFatRate();

    protected abstract double getFatMassPercent();

    protected abstract double getFatMass();

    protected abstract double getVisceralFat();

    protected abstract double getMusclePercent();

    protected abstract double getMuscleMass();

    protected abstract double getBoneMassPercent();

    protected abstract double getBoneMass();

    protected abstract int getBasalMetabolism();

    protected abstract int getBodyAge();

    protected abstract int getHealthScore();

    protected abstract ScaleInfo.ObesityLevel getObesityLevel();

    protected abstract double getBodyWater();

    protected abstract double getFatFreeWeight();

    protected abstract double getProteinMass();

    protected abstract double getNonFatMass();

    protected abstract double getExcessFat();

    protected abstract double getMuscleDeficit();

    protected abstract ScaleInfo.BodyShape getBodyShape();

    protected abstract ScaleInfo.NutritionState getNutritionState();

    protected abstract int getMetabolicAge();

    protected abstract double getProteinPercent();
}
