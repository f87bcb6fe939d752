/*
 * Computes body-composition estimates and their reference ranges from inherited height, weight,
 * age and sex fields, plus impedance for fat mass only, through one lazily created shared object.
 * Most estimates are sex-specific regressions over height, age, weight and their ratios, each
 * clamped to a fixed band before it is returned. Several build on others: muscle mass uses
 * getFatWeight and getVisceralFat, bone mass is capped by muscle mass, protein derives from muscle
 * mass, and body age from the body fat rate. Every range array starts at 0 and ends with a bound
 * computed as 1.5 times the one before it, and many ranges scale by weight or by the height-banded
 * ideal weights. Every method reads the inherited fields at call time, so results reflect whatever
 * those fields hold at that moment.
 */
package com.quanolin.vtble.bodymetrics;

import com.quanolin.vtble.NumberFormatter;
import com.quanolin.vtble.Scale.ScaleInfo;

public class BodyMetrics extends BodyMetricsBase {
    /**
     * Holds the single object handed out by getInstance; it stays null until the first call.
     */
    protected static BodyMetrics instance = null;

    /**
     * Creates the object on the first call and returns that same object on every later call, so
     * all callers read and share one set of inherited measurement fields.
     */
    public static BodyMetrics getInstance() {
        if (instance == null) {
            instance = new BodyMetrics();

            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Looks up a lower reference BMI for the height band and turns it into kilograms as BMI times
     * height squared over 10000, adding 0.1 for males. Bands are 10 wide from below 120 up to 220
     * and over, and each includes its lower edge. Example: a male of height 175 falls in the 170
     * band, so 19.4 × 175 × 175 / 10000 = 59.4125, plus 0.1 gives 59.5125.
     */
    private double idealWeightLow() {
        double d1;
        if (this.height >= 220.0d) {
            d1 = 22.9d;
        } else if (this.height >= 210.0d) {
            d1 = 22.3d;
        } else if (this.height >= 200.0d) {
            d1 = 21.6d;
        } else if (this.height >= 190.0d) {
            d1 = 20.9d;
        } else if (this.height >= 180.0d) {
            d1 = 20.2d;
        } else if (this.height >= 170.0d) {
            d1 = 19.4d;
        } else if (this.height >= 160.0d) {
            d1 = 18.7d;
        } else if (this.height >= 150.0d) {
            d1 = 17.9d;
        } else if (this.height >= 140.0d) {
            d1 = 17.1d;
        } else if (this.height >= 130.0d) {
            d1 = 16.3d;
        } else if (this.height >= 120.0d) {
            d1 = 15.6d;
        } else {
            d1 = 15.1d;
        }

        double d2 = d1 * this.height * this.height / 10000.0d;

        return (this.isMale() ? d2 + 0.1d : d2);
    }

    /**
     * Uses the same banding and formula as idealWeightLow with higher reference values; for a male
     * of height 175, 23.8 × 3.0625 = 72.8875, plus 0.1 gives 72.9875. Lean mass, body water,
     * muscle deficit and body shape all scale these two results by a sex-specific coefficient.
     */
    private double idealWeightHigh() {
        double d1;

        if (this.height >= 220.0d) {
            d1 = 28.0d;
        } else if (this.height >= 210.0d) {
            d1 = 27.2d;
        } else if (this.height >= 200.0d) {
            d1 = 26.4d;
        } else if (this.height >= 190.0d) {
            d1 = 25.6d;
        } else if (this.height >= 180.0d) {
            d1 = 24.7d;
        } else if (this.height >= 170.0d) {
            d1 = 23.8d;
        } else if (this.height >= 160.0d) {
            d1 = 22.8d;
        } else if (this.height >= 150.0d) {
            d1 = 21.8d;
        } else if (this.height >= 140.0d) {
            d1 = 20.9d;
        } else if (this.height >= 130.0d) {
            d1 = 19.9d;
        } else if (this.height >= 120.0d) {
            d1 = 19.1d;
        } else {
            d1 = 18.4d;
        }

        double d2 = d1 * this.height * this.height / 10000.0d;
        return (this.isMale() ? d2 + 0.1d : d2);
    }

    /**
     * Gives weight bounds at BMI 18.5, 25 and 30 for the current height, squaring height/100; the
     * top bound is 1.5 times the BMI 30 weight, taken before rounding. For height 175 the
     * unrounded values are 56.65625, 76.5625, 91.875 and 137.8125, each passed through
     * NumberFormatter.round with one place.
     */
    @Override
    protected double[] getWeightRanges() {
        double d1 = Math.pow(this.height / 100.0d, 2.0d) * 18.5d;
        double d2 = Math.pow(this.height / 100.0d, 2.0d) * 25.0d;
        double d3 = Math.pow(this.height / 100.0d, 2.0d) * 30.0d;

        return new double[]{0.0d, NumberFormatter.round(d1, 1), NumberFormatter.round(d2, 1), NumberFormatter.round(d3, 1), NumberFormatter.round(d3 * 1.5d, 1)};
    }



    /**
     * Body fat rate bounds by sex are 10 and 20 for males and 18 and 28 for females, then 1.5
     * times the upper one (30 or 42). getBodyShape and getExcessFat use the same cut points.
     */
    @Override
    protected double[] getFatRateLevels() {
        double d1, d2;

        if (isMale()) {
            d1 = 10.0d;
            d2 = 20.0d;
        } else {
            d1 = 18.0d;
            d2 = 28.0d;
        }

        return new double[]{0.0d, d1, d2, d2 * 1.5d};
    }

    /**
     * Applies the percentages of getFatRateLevels to weight, giving kilograms; a male of weight 80
     * gets bounds 8, 16 and 24.
     */
    @Override
    protected double[] getFatMassBounds() {
        double d1, d2;

        if (isMale()) {
            d1 = this.weight * 0.1d;
            d2 = this.weight * 0.2d;
        } else {
            d1 = this.weight * 0.18d;
            d2 = this.weight * 0.28d;
        }
        return new double[]{0.0d, d1, d2, d2 * 1.5d};
    }

    /**
     * These are fixed percentage levels; getScaledThresholds applies the same numbers to weight as
     * fractions, so 54.1 becomes 0.541.
     */
    @Override
    protected double[] getThresholdLevels() {
        return new double[]{0.0d, 54.1d, 66.0d, 99.0d};

    }

    /**
     * For weight 70 this gives 37.87, 46.2 and 69.3.
     */
    @Override
    protected double[] getScaledThresholds() {
        return new double[]{0.0d,
                this.weight * 0.541d,
                this.weight * 0.66d,
                this.weight * 0.66d * 1.5d};
    }

    /**
     * Expresses the getLeanMassRange bounds as a percent of current weight. Male, height 175,
     * weight 70: 59.5125 × 0.796 / 70 × 100 ≈ 67.67 and 72.9875 × 0.796 / 70 × 100 ≈ 83.00.
     * getBodyShape compares musclePercent against these same two percentages.
     */
    @Override
    protected double[] getLeanMassPercentRange() {

        double weightLow, weightHigh, coefficient;

        weightLow = this.idealWeightLow();
        weightHigh = this.idealWeightHigh();
        if (isMale()) {
            coefficient = 0.796d;
        } else {
            coefficient = 0.724d;
        }

        return new double[]{0.0d, weightLow * coefficient / this.weight * 100.0d, weightHigh * coefficient / this.weight * 100.0d, weightHigh * coefficient / this.weight * 100.0d * 1.5d};

    }

    /**
     * Multiplies the ideal low and high weights by the sex coefficient to give kilograms; the male
     * height 175 example yields about 47.37 and 58.10, with a top bound of about 87.15.
     */
    @Override
    protected double[] getLeanMassRange() {
        double weightLow, weightHigh, coefficient;

        weightLow = this.idealWeightLow();
        weightHigh = this.idealWeightHigh();
        if (isMale()) {
            coefficient = 0.796d;
        } else {
            coefficient = 0.724d;
        }

        return new double[]{0.0d, weightLow * coefficient, weightHigh * coefficient, weightHigh * coefficient * 1.5d};

    }

    /**
     * These bounds are fixed and independent of sex, height and weight; the top bound is 1.5 times
     * the upper one, as in getProteinRange and getSubcutaneousFatRange.
     */
    @Override
    protected double[] getMuscleMassRange() {
        return new double[]{0.0d, 18.5d, 24.0d, 36.0d};
    }

    @Override
    protected double[] getProteinRange() {
        return new double[]{0.0d, 10.0d, 14.0d, 21.0d};
    }

    /**
     * Holds only a lower reference and 1.5 times it, so this array has three entries where the
     * other ranges have four or five. The lower value is 0.045 (male) or 0.044 (female) times
     * weight, which gives 3.15 for a male of weight 70.
     */
    @Override
    protected double[] getBasalMetabolismRange() {
        double d1;

        if (isMale()) {
            d1 = this.weight * 0.045d;
        } else {
            d1 = this.weight * 0.044d;
        }

        return new double[]{0.0d, d1, d1 * 1.5d};
    }

    @Override
    protected double[] getSubcutaneousFatRange() {
        return new double[]{0.0d, 14.0d, 17.0d, 25.5d};
    }

    /**
     * Turns the 14 and 17 that getSubcutaneousFatRange uses as fixed numbers into fractions of
     * weight; weight 70 gives 9.8, 11.9 and 17.85.
     */
    @Override
    protected double[] getVisceralFatRange() {
        return new double[]{0.0d, this.weight * 0.14d, this.weight * 0.17d, this.weight * 0.17d * 1.5d};
    }

    /**
     * Uses sex-specific fixed bounds of 7 and 15 for males and 11 and 17 for females, with a top
     * of 22.5 or 25.5.
     */
    @Override
    protected double[] getSkeletalMuscleRange() {
        double d1, d2;

        if (isMale()) {
            d1 = 7.0d;
            d2 = 15.0d;
        } else {
            d1 = 11.0d;
            d2 = 17.0d;
        }

        return new double[]{0.0d, d1, d2, d2 * 1.5d};
    }

    /**
     * Body water counterpart of getLeanMassPercentRange, using coefficients 0.597 for males and
     * 0.543 for females; a male of height 175 and weight 70 gets about 50.76 and 62.25.
     */
    @Override
    protected double[] getBodyWaterPercentRange() {
        double weightLow, weightHigh, coefficient;

        weightLow = this.idealWeightLow();
        weightHigh = this.idealWeightHigh();
        if (isMale()) {
            coefficient = 0.597d;
        } else {
            coefficient = 0.543d;
        }

        return new double[]{0.0d, weightLow * coefficient / this.weight * 100.0d, weightHigh * coefficient / this.weight * 100.0d, weightHigh * coefficient / this.weight * 100.0d * 1.5d};
    }

    /**
     * Kilogram form of the same bounds, about 35.53 and 43.57 in that example.
     */
    @Override
    protected double[] getBodyWaterRange() {
        double weightLow, weightHigh, coefficient;

        weightLow = this.idealWeightLow();
        weightHigh = this.idealWeightHigh();
        if (isMale()) {
            coefficient = 0.597d;
        } else {
            coefficient = 0.543d;
        }

        return new double[]{0.0d, weightLow * coefficient, weightHigh * coefficient, weightHigh * coefficient * 1.5d};

    }


    /**
     * Delegates to the inherited BMI calculation unchanged; getObesityLevel and getNutritionState
     * classify its result.
     */
    @Override
    public double getBmi() {
        return super.getBmi();
    }

    /**
     * Gives the weight at a fixed BMI of 10.75 for the current height: height 175 gives 10.75 ×
     * 175 × 175 / 10000 = 32.921875. getNonFatMass subtracts this from weight.
     */
    @Override
    protected double calcFatFreeMass() {
        return this.height * 10.75d * this.height / 10000.0d;
    }

    /**
     * Sex-specific regression on height, age, weight and the ratios height²/weight,
     * age·weight/height and weight²/age, with a height/weight term added afterwards, then clamped
     * to 5..70. Weight, height and age are all divisors and the arithmetic is in double, so a zero
     * gives infinity or NaN rather than an exception. Infinity lands on a clamp, while NaN passes
     * both comparisons unchanged.
     */
    @Override
    protected double getBodyFatRate() {
        double d1, d2;

        if (this.isMale()) {
            d1 = 132.775d - 0.919d * this.height - 0.0215d * this.age + this.weight * 0.4907d + 0.1785d * this.height * this.height / this.weight + 0.3841d * this.age * this.weight / this.height + 0.0173d * this.weight * this.weight / this.age;
            d2 = -29.011d;

        } else {
            d1 = 251.074d - 1.7124d * this.height + 0.0071d * this.age + this.weight * 0.5211d + 0.4178d * this.height * this.height / this.weight + 0.5979d * this.age * this.weight / this.height + 0.0608d * this.weight * this.weight / this.age;
            d2 = -63.897d;

        }

        // Adds the sex-specific height/weight term kept in d2; since d2 is negative, a larger
        // height-to-weight ratio lowers the rate.
        d1 = d1 + d2 * this.height / this.weight;
        if (d1 < 5.0d) {
            d1 = 5.0d;
        }

        if (d1 > 70.0d) {
            d1 = 70.0d;
        }

        return d1;
    }

    /**
     * Percent form of getFatMass; because getFatMass clamps its own share to 20..85, this result
     * stays within 20..85 for positive weight.
     */
    @Override
    protected double getFatMassPercent() {
        return this.getFatMass() / this.weight * 100.0d;
    }

    /**
     * Picks one of four regression sets by sex and by weight strictly above 100, so a weight of
     * exactly 100 uses the lighter set. Impedance enters an estimate only in this method. Clamp
     * example: weight 80 with a raw result of 12 kg is 15 percent, which is raised to 20, so 16 kg
     * is returned.
     */
    @Override
    protected double getFatMass() {
        double d1, d2, d3, d4, d5, d6, d7;

        if (this.isMale()) {
            if (this.weight > 100.0d) {
                d1 = 4.5986d;
                d2 = 2.8999d;
                d3 = 2.0026d;
                d4 = 4.4406d;
                d5 = 0.0537d;
                d6 = 253.0163d;
                d7 = 2.9252d;
                d1 = 413.0168d - d1 * this.height + 2.4216d * this.age + d2 * this.weight + d3 * this.height * this.height / this.weight - d4 * this.age * this.weight / this.height - d5 * this.weight * this.weight / this.age - d6 * this.height / this.weight + d7 * this.height / this.age - 0.0215d * (this.impedance);
            } else {
                d1 = 0.613d;
                d2 = 0.1642d;
                d3 = 0.1288d;
                d4 = 0.11d;
                d5 = 0.6127d;
                d6 = 0.0175d;
                d7 = 9.6722d;
                double d8 = 0.1517d;
                double d9 = 0.001d;
                d1 = -46.3381d + d1 * this.height + d2 * this.age + d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight + d8 * this.height / this.age + d9 * this.impedance;
            }

        } else {
            if (this.weight > 100.0d) {
                d1 = 13.6694d;
                d2 = 33.7343d;
                d3 = 13.0099d;
                d4 = 2.1709d;
                d5 = 44.028d;
                d6 = 0.0651d;
                d7 = 26.2435d;
                d1 = d1 * this.height - d2 * this.age - d3 * this.weight - d4 * this.height * this.height / this.weight + d5 * this.age * this.weight / this.height + d6 * this.weight * this.weight / this.age - d7 * this.height / this.age + 0.0017d * this.impedance;
            } else {
                d1 = 0.7528d;
                d2 = 0.3714d;
                d3 = 0.2286d;
                d4 = 0.1725d;
                d5 = 1.1214d;
                d6 = 0.0389d;
                d7 = 20.8032d;
                double d8 = 0.9029d;
                double d9 = 0.0008d;
                d1 = -82.7855d + d1 * this.height + d2 * this.age + d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight + d8 * this.height / this.age - d9 * this.impedance;
            }

        }

        // Turns the regression result (kg) into percent of weight so the 20..85 clamp applies to that
        // share; the returned value is the clamped share of the weight, in kg.
        d1 = d1 / this.weight * 100.0d;
        if (d1 < 20.0d) {
            d1 = 20.0d;
        }
        if (d1 > 85.0d) {
            d1 = 85.0d;
        }

        return this.weight * d1 / 100.0d;
    }

    /**
     * Sex-specific regression on the same height, age and weight terms as the body fat rate,
     * without impedance, clamped to 1..4. getMuscleMass subtracts this value from weight together
     * with getFatWeight.
     */
    @Override
    protected double getVisceralFat() {
        double d1, d2, d3, d4, d5, d6, d7;

        if (this.isMale()) {
            d1 = 0.019d;
            d2 = 0.0122d;
            d3 = 0.0346d;
            d4 = 0.0006d;
            d5 = 0.0476d;
            d6 = 0.0011d;
            d7 = 0.122d;
            d1 = -1.2268d + d1 * this.height + d2 * this.age + d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age - d7 * this.height / this.weight;

        } else {
            d1 = 0.0644d;
            d2 = 0.003d;
            d3 = 0.0205d;
            d4 = 0.011d;
            d5 = 0.0209d;
            d6 = 0.0039d;
            d7 = 0.8513d;
            d1 = -3.2345d + d1 * this.height - d2 * this.age - d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;

        }


        if (d1 < 1.0d) {
            d1 = 1.0d;
        }
        if (d1 > 4.0d) {
            d1 = 4.0d;
        }

        return d1;
    }

    /**
     * Percent form of getMuscleMass, which already keeps the share within 25..90 for positive
     * weight.
     */
    @Override
    protected double getMusclePercent() {
        return this.getMuscleMass() / this.weight * 100.0d;
    }

    @Override
    protected double getMuscleMass() {
        double d1, d2, d3, d4, d5, d6, d7;

        if (this.isMale()) {
            d1 = 1.034d;
            d2 = 0.0197d;
            d3 = 0.021d;
            d4 = 0.2204d;
            d5 = 0.2418d;
            d6 = 0.0099d;
            d7 = 24.832d;
            d1 = -87.751d + d1 * this.height + d2 * this.age - d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;

        } else {
            d1 = 1.1404d;
            d2 = 0.0382d;
            d3 = 0.2818d;
            d4 = 0.2089d;
            d5 = 0.2069d;
            d6 = 0.0335d;
            d7 = 19.1188d;
            d1 = -80.792d + d1 * this.height - d2 * this.age - d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;

        }

        // Takes the larger of the regression value and the weight left after getFatWeight and
        // getVisceralFat. Example, weight 70: a regression of 45, fat weight 14 and visceral 2
        // give max(45, 54) = 54, which is 77.1 percent and passes the 25..90 clamp unchanged.
        d1 = Math.max(d1, this.weight - this.getFatWeight() - this.getVisceralFat());
        d1 = d1 / this.weight * 100.0d;
        if (d1 < 25.0d) {
            d1 = 25.0d;
        }
        if (d1 > 90.0d) {
            d1 = 90.0d;
        }
        // Converts the clamped percentage back to kilograms, so for positive weight the result
        // lies between 25 and 90 percent of weight.
        return d1 * this.weight / 100.0d;
    }

    @Override
    protected double getBoneMassPercent() {
        return this.getBoneMass() / this.weight * 100.0d;
    }

    /**
     * Takes a regression estimate in kilograms, clamps it to 5..32 percent of weight, and finally
     * caps it at 30 percent of getMuscleMass.
     */
    @Override
    protected double getBoneMass() {
        double d1, d2, d3, d4, d5, d6, d7;

        if (this.isMale()) {
            d1 = 0.2262d;
            d2 = 0.012d;
            d3 = 0.0001d;
            d4 = 0.0493d;
            d5 = 0.0735d;
            d6 = 0.0021d;
            d7 = 5.6398d;
            d1 = -19.8458d + d1 * this.height + d2 * this.age + d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;

        } else {
            d1 = 0.2473d;
            d2 = 0.0049d;
            d3 = 0.0506d;
            d4 = 0.0461d;
            d5 = 0.0625d;
            d6 = 0.0081d;
            d7 = 4.3494d;
            d1 = -19.209d + d1 * this.height - d2 * this.age - d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;

        }

        // Example, weight 70: a raw 3 kg is about 4.29 percent, raised to 5, giving 3.5 kg, which
        // stays under the cap of 16.2 when muscle mass is 54.
        d1 = d1 / this.weight * 100.0d;
        if (d1 < 5.0d) {
            d1 = 5.0d;
        }
        if (d1 > 32.0d) {
            d1 = 32.0d;
        }
        d1 = d1 * this.weight / 100.0d;
        // getMuscleMass runs its full calculation, including getFatWeight and getVisceralFat, on
        // each of these two calls.
        if (d1 > this.getMuscleMass() * 0.3d) {
            d1 = this.getMuscleMass() * 0.3d;
        }

        return d1;
    }

    /**
     * Linear in age, height and weight, minus weight times a sex constant over height squared,
     * then clamped to 400..3500 and truncated by the int cast. Male, age 30, height 175, weight
     * 70: 6.726 − 149.952 + 1092.385 + 700.903 = 1650.062, and subtracting 70 × 370.0371 / 175 /
     * 175 ≈ 0.846 gives 1649.216, so 1649 is returned.
     */
    @Override
    protected int getBasalMetabolism() {
        double d1, d2;

        if (this.isMale()) {
            d1 = 6.726d - 4.9984d * this.age + 6.2422d * this.height + 10.0129d * this.weight;
            d2 = 370.0371d;
        } else {
            d1 = -159.2842d - 4.9984d * this.age + 6.2422d * this.height + 10.0129d * this.weight;
            d2 = 403.6723d;
        }

        d1 = d1 - this.weight * d2 / this.height / this.height;

        if (d1 < 400.0d) {
            d1 = 400.0d;
        }
        if (d1 > 3500.0d) {
            d1 = 3500.0d;
        }

        return (int) d1;
    }

    @Override
    protected int getBodyAge() {
        double bodyAge, bodyFat;
        int stage;
        // body fat rate thresholds and the age offsets that belong to them
        int[] femaleThresholds = {3, 6, 9, 11, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 33, 35, 37, 39, 41, 44, 47, 50};
        int[] femaleOffsets = {13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16};
        int[] maleThresholds = {3, 6, 9, 11, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 33, 35, 37, 39, 41, 44, 47, 50};
        int[] maleOffsets = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 17};

        // The loop stops at the first threshold above the rate, so stage counts the thresholds the
        // rate has reached. At or above 50 no break happens and stage ends at 30, the extra last
        // slot of each offset table. Offsets fall to 0 at stage 12 for males (threshold 22) and at
        // stage 13 for females (threshold 23), then rise again.
        bodyFat = this.getBodyFatRate();
        if (isMale()) {
            for (stage = 0; stage < 30; stage++) {
                if (bodyFat < maleThresholds[stage]) {
                    break;
                }
            }

            // From stage 13 on, the offset is added to age; below that it is subtracted, and 10 is
            // used when age is smaller than the offset. Example: a male of age 30 with rate 18.5
            // stops at threshold 19, which is stage 9 with offset 3, so body age is 27.
            if (stage >= 13) {
                bodyAge = this.age + maleOffsets[stage];
            } else if (this.age < maleOffsets[stage]) {
                bodyAge = 10;
            } else {
                bodyAge = this.age - maleOffsets[stage];
            }
        } else {
            for (stage = 0; stage < 30; stage++) {
                if (bodyFat < femaleThresholds[stage]) {
                    break;
                }
            }

            // Follows the same rule as the male branch; the thresholds are identical and only the
            // offsets differ, so a female of age 30 with rate 18.5 gets offset 4 and body age 26.
            if (stage >= 13) {
                bodyAge = this.age + femaleOffsets[stage];
            } else if (this.age < femaleOffsets[stage]) {
                bodyAge = 10;
            } else {
                bodyAge = this.age - femaleOffsets[stage];
            }
        }

        // Final clamp to 10..99 before truncating to int.
        if (bodyAge < 10.0d) {
            bodyAge = 10.0d;
        }
        if (bodyAge > 99.0d) {
            bodyAge = 99.0d;
        }

        return (int) bodyAge;
    }

    /**
     * Sex-specific regression: above 50 a fixed 45 is returned, otherwise the value is floored
     * with 1 as the minimum, so 37.8 gives 37 and −3 gives 1.
     */
    @Override
    protected int getHealthScore() {

        double d1, d2, d3, d4, d5, d6, d7;
        if (this.isMale()) {
            d1 = 1.2975d;
            d2 = 0.1631d;
            d3 = 0.0114d;
            d4 = 0.4436d;
            d5 = 0.3007d;
            d6 = 0.0082d;
            d7 = 85.5984d;
            d1 = 250.7286d - d1 * this.height + d2 * this.age + d3 * this.weight + d4 * this.height * this.height / this.weight - d5 * this.weight * this.age / this.height + d6 * this.weight * this.weight / this.age - d7 * this.height / this.weight;

        } else {
            d1 = 0.9336d;
            d2 = 0.4336d;
            d3 = 0.4263d;
            d4 = 0.265d;
            d5 = 0.7336d;
            d6 = 0.0786d;
            d7 = 45.2435d;
            d1 = 158.6793d - d1 * this.height - d2 * this.age + d3 * this.weight + d4 * this.height * this.height / this.weight + d5 * this.weight * this.age / this.height - d6 * this.weight * this.weight / this.age - d7 * this.height / this.weight;

        }

        if (d1 > 50.0d) {
            return 45;
        } else {
            int hs = (int) (Math.floor(d1));
            if (hs < 1) {
                return 1;
            }
            return hs;
        }
    }

    @Override
    protected ScaleInfo.ObesityLevel getObesityLevel() {
        // Normal up to 23.5, overweight up to 28 (the obese line of getNutritionState). Female
        // cut-offs differ from male only at the top band (42 versus 40); all comparisons are
        // strict, so a BMI of exactly 30 is mild, not moderate.
        double bmiValue = this.getBmi();

        // Example: BMI 41 is morbid for males but severe for females, while BMI 29 is mild for
        // both.
        if (!this.isMale()) {
            if (bmiValue > 42.0d) {
                return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_MORBID;
            } else if (bmiValue > 35.0d) {
                return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_SEVERE;
            } else if (bmiValue > 30.0d) {
                return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_MODERATE;
            } else if (bmiValue > 28.0d) {
                return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_MILD;
            } else if (bmiValue > 23.5d) {
                return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_OVERWEIGHT;
            } else {
                return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_NORMAL;
            }
        }

        if (bmiValue > 40.0d) {
            return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_MORBID;
        } else if (bmiValue > 35.0d) {
            return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_SEVERE;
        } else if (bmiValue > 30.0d) {
            return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_MODERATE;
        } else if (bmiValue > 28.0d) {
            return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_MILD;
        } else if (bmiValue > 23.5d) {
            return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_OVERWEIGHT;
        } else {
            return ScaleInfo.ObesityLevel.VT_OBESITY_LEVEL_NORMAL;
        }
    }

    /**
     * Works from the fat-free percent: (100 − rate) × 0.72 for males or × 0.6 for females, so a
     * male rate of 20 gives 57.6.
     */
    @Override
    protected double getBodyWater() {
        double bodyFat = getBodyFatRate();
        if (bodyFat == -1) {
            return -1;
        } else {
            return (100.0d - bodyFat) * (isMale() ? 0.72d : 0.6d);
        }
    }

    /**
     * Weight minus whatever getFatWeight returns; getExcessFat compares the same getFatWeight
     * value against its limit.
     */
    @Override
    protected double getFatFreeWeight() {
        return weight - getFatWeight();
    }

    /**
     * Protein is 71 percent of getMuscleMass; getProteinPercent turns it into a percent of weight.
     */
    @Override
    protected double getProteinMass() {
        return getMuscleMass() * 0.71;
    }

    /**
     * Weight minus the fixed-BMI weight from calcFatFreeMass: weight 70 and height 175 give 70 −
     * 32.921875 = 37.078125.
     */
    @Override
    protected double getNonFatMass() {
        return this.weight - calcFatFreeMass();
    }

    /**
     * Returns the fat weight above the upper bound of getFatMassBounds (20 or 28 percent of
     * weight), else 0. Male, weight 80, fat weight 20: the limit is 16, so the result is 4.
     */
    @Override
    protected double getExcessFat() {

        double max, cur;

        if (isMale()) {
            max = this.weight * 0.20;
        } else {
            max = this.weight * 0.28;
        }

        cur = getFatWeight();
        if (cur > max) {
            return cur - max;
        }

        return 0.0d;
    }

    /**
     * Compares muscle mass with the lower bound of getLeanMassRange and returns the difference
     * when muscle is below it, which makes the result negative; otherwise it returns 0. For a male
     * of height 175 the limit is 59.5125 × 0.796 ≈ 47.372, so muscle of 45 gives about −2.372.
     */
    @Override
    protected double getMuscleDeficit() {
        double min;
        double cur;
        double coefficient;
        double weightLow = idealWeightLow();
        double weightHigh = idealWeightHigh();

        if (isMale()) {
            coefficient = 0.796;
        } else {
            coefficient = 0.724;
        }

        min = weightLow * coefficient;
        cur = getMuscleMass();
        if (cur < min) {
            return cur - min;
        }

        return 0.0d;
    }

    /**
     * Builds a 3 by 3 grid: fat type from the body fat rate against the getFatRateLevels cut
     * points, and muscle type from musclePercent against the getLeanMassPercentRange bounds. Each
     * pair of types maps to one shape.
     */
    @Override
    protected ScaleInfo.BodyShape getBodyShape() {

        int fatType = 0;
        int muscleType = 0;

        double bodyFat = getBodyFatRate();
        double musclePercent = getMusclePercent();

        if (isMale()) {
            // Lower edges are inclusive: a male rate of exactly 20 is type 3, and exactly 10 is
            // type 2.
            if (bodyFat >= 20) {
                fatType = 3;
            } else if (bodyFat >= 10) {
                fatType = 2;
            } else {
                fatType = 1;
            }
        } else {
            if (bodyFat >= 28) {
                fatType = 3;
            } else if (bodyFat >= 18) {
                fatType = 2;
            } else {
                fatType = 1;
            }
        }

        double idealWeightLow = idealWeightLow();
        double idealWeightHigh = idealWeightHigh();
        if (isMale()) {
            // The upper bound is inclusive and the lower bound strict, so a musclePercent equal to
            // the low lean percentage is type 1.
            if (musclePercent >= idealWeightHigh * 0.796 / this.weight * 100) {
                muscleType = 3;
            } else if (musclePercent > idealWeightLow * 0.796 / this.weight * 100) {
                muscleType = 2;
            } else {
                muscleType = 1;
            }
        } else {
            if (musclePercent >= idealWeightHigh * 0.724 / this.weight * 100) {
                muscleType = 3;
            } else if (musclePercent > idealWeightLow * 0.724 / this.weight * 100) {
                muscleType = 2;
            } else {
                muscleType = 1;
            }
        }

        if (fatType == 1 && muscleType == 1) {// lack of exercise
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_SLENDER;
        } else if (fatType == 1 && muscleType == 2) {
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_LEAN;
        } else if (fatType == 1 && muscleType == 3) {// well-built
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_WELL_BUILT;
        } else if (fatType == 2 && muscleType == 1) {// lack of exercise
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_SLIM;
        } else if (fatType == 2 && muscleType == 2) {
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_FIT;
        } else if (fatType == 2 && muscleType == 3) {// well-built
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_ATHLETIC;
        } else if (fatType == 3 && muscleType == 1) {// lack of exercise
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_HIDDEN_FAT;
        } else if (fatType == 3 && muscleType == 2) {
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_CHUBBY;
        } else if (fatType == 3 && muscleType == 3) {// well-built
            return ScaleInfo.BodyShape.VT_BODY_SHAPE_BEEFY;
        }

        return ScaleInfo.BodyShape.VT_BODY_SHAPE_INVALID;
    }

    /**
     * Bands use inclusive upper edges, unlike the strict comparisons in getObesityLevel, so BMI 24
     * is normal here but overweight there, and BMI 18.5 falls in the mildest malnutrition band.
     */
    @Override
    protected ScaleInfo.NutritionState getNutritionState() {
        double bmiValue = this.getBmi();

        if (bmiValue <= 16.0d) {
            return ScaleInfo.NutritionState.VT_NUTRITRUE_STATE_SEVERELY_MALNUTRITION;// 极瘦
        } else if (bmiValue <= 17.5) {
            return ScaleInfo.NutritionState.VT_NUTRITRUE_STATE_MODERATE_MALNUTRITION;// 消瘦
        } else if (bmiValue <= 18.5) {
            return ScaleInfo.NutritionState.VT_NUTRITRUE_STATE_MALNUTRITION;// 偏瘦
        } else if (bmiValue <= 24.0) {
            return ScaleInfo.NutritionState.VT_NUTRITRUE_STATE_NORMAL;// 标准
        } else if (bmiValue <= 28.0) {
            return ScaleInfo.NutritionState.VT_NUTRITRUE_STATE_OVERNUTRITION;// 超重
        } else {
            return ScaleInfo.NutritionState.VT_NUTRITRUE_STATE_SEVERLY_OVERNUTRITION;// 肥胖
        }

    }

    /**
     * Sex-specific regression clamped below to 10 and set to 99 above 100, then rounded up, so
     * 34.2 gives 35.
     */
    @Override
    protected int getMetabolicAge() {
        double d1, d2, d3, d4, d5, d6, d7;

        if (this.isMale()) {
            d1 = 1.3266d;
            d2 = 0.0045d;
            d3 = 0.3181d;
            d4 = 0.2659d;
            d5 = 0.1536d;
            d6 = 0.0374d;
            d7 = 64.7653d;
            d1 = -167.578d + d1 * this.height + d2 * this.age - d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;

        } else {
            d1 = 3.164d;
            d2 = 0.5228d;
            d3 = 0.4896d;
            d4 = 0.9829d;
            d5 = 2.3712d;
            d6 = 0.1629d;
            d7 = 168.602d;
            d1 = -468.02d + d1 * this.height + d2 * this.age + d3 * this.weight - d4 * this.height * this.height / this.weight - d5 * this.age * this.weight / this.height - d6 * this.weight * this.weight / this.age + d7 * this.height / this.weight;
        }

        if (d1 < 10.0d) {
            d1 = 10.0d;
        } else if (d1 > 100.0d) {
            d1 = 99.0d;
        }

        return (int) Math.ceil(d1);
    }

    /**
     * Converts protein mass to a percent of weight; weight 70 and muscle 54 give 54 × 0.71 / 70 ×
     * 100 ≈ 54.77.
     */
    @Override
    protected double getProteinPercent() {
        return getProteinMass() / weight * 100.0d;
    }

    /**
     * Like getWeightRanges but with BMI 24 and 28 as the middle bounds, the 28 matching the obese
     * line of getNutritionState; height 175 gives unrounded values of 56.65625, 73.5, 85.75 and
     * 128.625.
     */
    @Override
    protected double[] getStandardWeightRange() {

        double d1 = Math.pow(this.height / 100.0d, 2.0d) * 18.5d;
        double d2 = Math.pow(this.height / 100.0d, 2.0d) * 24.0d;
        double d3 = Math.pow(this.height / 100.0d,2.0d) * 28.0d;

        return new double[]{0.0d, NumberFormatter.round(d1, 1), NumberFormatter.round(d2, 1), NumberFormatter.round(d3,1), NumberFormatter.round(d3 * 1.5d, 1)};

    }




}
