// Working replacement for Lefu's ppscalelibrary (served by no registry), own code written from its
// caller: one reading of a scale with the user it weighs.
package com.peng.ppscalelibrary.BleManager.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reading: the weight in kg and the two-leg impedance in ohms (0 when none was measured),
 * with the height, age and sex of the user on the scale.
 */
public class LFPeopleGeneral {
    public double lfWeightKg;
    public double lfZTwoLegs;
    public int lfHeightCm;
    public int lfAge;
    public BleEnum.BleSex lfSex;

    public LFPeopleGeneral(double lfWeightKg, double lfZTwoLegs, BleUserModel user) {
        this.lfWeightKg = lfWeightKg;
        this.lfZTwoLegs = lfZTwoLegs;
        this.lfHeightCm = user.userHeight;
        this.lfAge = user.age;
        this.lfSex = user.sex;
    }

    public double getLfWeightKg() {
        return lfWeightKg;
    }

    /** The reading and the user as a JSON object of these fields. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("lfWeightKg", lfWeightKg)
                .put("lfZTwoLegs", lfZTwoLegs)
                .put("lfHeightCm", lfHeightCm)
                .put("lfAge", lfAge)
                .put("lfSex", lfSex.name());
    }
}
