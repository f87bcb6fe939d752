/*
 * Checks BodyMetrics.calculate, which takes weight, resistance, height, age and a 0 or 1 sex code
 * and returns a JSONObject of named metrics. Values are compared as strings, so the number, its
 * rounding and the enum-style names must all match exactly.
 */
package com.quanolin.vtble.bodymetrics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BodyMetricsTest {

    /**
     * Arguments alternate name and expected value; comparing toString forms means an integer 24
     * would not match a double 24.0.
     */
    private static void assertValues(JSONObject metrics, Object... nameValues) throws Exception {
        for (int i = 0; i < nameValues.length; i += 2) {
            assertEquals((String) nameValues[i], nameValues[i + 1].toString(), metrics.get((String) nameValues[i]).toString());
        }
    }

    @Test
    public void realisticMaleGetsMassesInKilograms() throws Exception {
        // Weight 70 kg, resistance 500, height 175 cm, age 27, sex code 0; the BMI is 70 / 1.75² =
        // 22.9.
        JSONObject metrics = BodyMetrics.getInstance().calculate(70, 500, 175, 27, 0);
        assertValues(metrics, "bmi", 22.9, "bodyFatRate", 18.6, "fatWeight", 13.0, "fatMass", 42.1,
                "muscleMass", 53.5, "musclePercent", 76.4, "boneMass", 11.4, "bodyWater", 58.6,
                "basalMetabolism", 1664, "bodyAge", 24, "bodyShape", "VT_BODY_SHAPE_FIT",
                "obesityLevel", "VT_OBESITY_LEVEL_NORMAL");
    }

    @Test
    public void sexAndWeightPickTheirRegressions() throws Exception {
        // Sex code 1 with the same body raises body fat to 28.6 and lowers muscle and water.
        assertValues(BodyMetrics.getInstance().calculate(70, 500, 175, 27, 1),
                "bodyFatRate", 28.6, "fatMass", 37.8, "muscleMass", 47.1, "bodyWater", 42.8, "bodyShape", "VT_BODY_SHAPE_CHUBBY");
        // Weights of 100 and 100.01 kg give fat mass 46.4 and 52.8, so a different regression
        // takes over just above 100 kg.
        assertValues(BodyMetrics.getInstance().calculate(100, 500, 175, 40, 0), "fatMass", 46.4);
        assertValues(BodyMetrics.getInstance().calculate(100.01, 500, 175, 40, 0), "fatMass", 52.8);
        assertValues(BodyMetrics.getInstance().calculate(110, 450, 165, 40, 1), "fatMass", 24.0);
    }

    @Test
    public void extremeProfilesAreClamped() throws Exception {
        // Extremes are held at limits: body fat rate 70.0 at the top here and 5.0 at the bottom
        // below, with body age 10 for an 18-year-old.
        assertValues(BodyMetrics.getInstance().calculate(150, 300, 150, 80, 0),
                "bodyFatRate", 70.0, "fatMassPercent", 20.0, "boneMassPercent", 5.0, "obesityLevel", "VT_OBESITY_LEVEL_MORBID");
        assertValues(BodyMetrics.getInstance().calculate(150, 300, 150, 80, 1),
                "fatMassPercent", 85.0, "visceralFat", 1.0, "healthScore", 45);
        assertValues(BodyMetrics.getInstance().calculate(40, 800, 190, 18, 0),
                "bodyFatRate", 5.0, "bodyAge", 10, "nutritionState", "VT_NUTRITRUE_STATE_SEVERELY_MALNUTRITION");
    }
}
