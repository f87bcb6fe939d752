/*
 * Rates one body-composition reading by turning it into a label for a report. getIndicate picks a
 * case by indicateId and loads that measure's ordered label list from Android string resources. It
 * stores the list in a new IndicateBean, then compares indexData with fixed bands and stores the
 * label it picks. Depending on the measure, the bands can also depend on sex, height, age or an
 * earlier weight. The weight from a call with indicateId 1 is kept in a static field that the bone
 * case (8) reads later, so a weight call has to come before a bone call for the bone bands to
 * match the person. Ids with no case, such as 9, get an empty list and the no-standard text.
 */
package com.zallelia.BodyFat;

import android.content.Context;

import com.zallelia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndicateUtils {
    /**
     * Only case 1 writes this field and only case 8 reads it. It starts at 0.0 and holds the last
     * weight for the life of the process, across all callers. If no weight call has been made, the
     * bone case uses the lightest tier: male up to 60, female up to 45.
     */
    private static double weight;

    /**
     * Builds a new bean on each call. Every case except 12 and the default unboxes or calls a
     * method on indexData, so a null there throws NullPointerException. The sex-dependent cases
     * call sex.equals("male"), so a null sex throws there, and any other string, including another
     * capitalization, gets the female bands. Only cases 1 and 13 read height, and only case 14
     * reads age.
     */
    public static IndicateBean getIndicate(Context context, int indicateId, String sex, int height, int age, Double indexData) {
        IndicateBean indicateBean = new IndicateBean();
        switch (indicateId) {
            case 1:
                // The weight is stored before the band tests so the bone case can pick its tier
                // from it. If NaN is stored, later bone calls fail both the lightest and the
                // middle tier tests and fall into the heaviest tier.
                weight = indexData;
                List<String> Body_Weight = Arrays.asList(
                        context.getResources().getString(R.string.type_very_low),
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high),
                        context.getResources().getString(R.string.type_very_high));
                // The list is set before any band is tested, so a reading that matches no band
                // still leaves the bean with the full five-entry list, ordered from lightest to
                // heaviest.
                indicateBean.setIndicateDescribe(Body_Weight);
                double standardWeight = 0;
                // The standard weight of the height: for male height 100, 0.7 * 20 = 14; for female
                // height 100, 0.45 * (137 - 110) = 12.15. With male height 100 the bands are
                // <=11.2, then (11.2, 12.6), then [12.6, 15.4], then (15.4, 16.8], then above 16.8.
                if (sex.equals("male")) {
                    // Worked case: for a male of height 170, 0.7 * 90 = 63, so the standard band
                    // runs from 0.9 * 63 = 56.7 to 1.1 * 63 = 69.3 inclusive.
                    standardWeight = 0.7 * (height - 80);
                } else {
                    // Worked case: for a female of height 160, 1.37 * 160 = 219.2, minus 110 is
                    // 109.2, times 0.45 is 49.14, so standard runs from about 44.2 to 54.1. The
                    // female value is also zero or below for heights of 80 or less, since 1.37 *
                    // 80 = 109.6.
                    standardWeight = 0.45 * (1.37 * height - 110);
                }
                // The branches must stay in ascending order with matching strict and inclusive
                // bounds so that every value lands in exactly one band. When standardWeight is zero or
                // negative (male height 80 or less), the first test catches every value at or below
                // that bound, and the later bands may match nothing.
                if (indexData <= 0.8 * standardWeight) {
                    indicateBean.setCurrentIndicate(Body_Weight.get(0));
                } else if (indexData > 0.8 * standardWeight && indexData < 0.9 * standardWeight) {
                    indicateBean.setCurrentIndicate(Body_Weight.get(1));
                } else if (indexData >= 0.9 * standardWeight && indexData <= 1.1 * standardWeight) {
                    indicateBean.setCurrentIndicate(Body_Weight.get(2));
                } else if (indexData > 1.1 * standardWeight && indexData <= 1.2 * standardWeight) {
                    indicateBean.setCurrentIndicate(Body_Weight.get(3));
                } else if (indexData > 1.2 * standardWeight) {
                    // A NaN reading fails every comparison, including this last one, so no current
                    // label is set and only the list is filled in.
                    indicateBean.setCurrentIndicate(Body_Weight.get(4));
                }
                break;
            case 2:
                List<String> Body_Mass_Index = Arrays.asList(
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high));
                indicateBean.setIndicateDescribe(Body_Mass_Index);
                // Below 18.5 is low, 18.5 through 25 inclusive is standard, and anything else is
                // high, so 25.0 is standard and 25.1 is high. A NaN reading fails both tests and
                // also ends up high.
                if (indexData < 18.5) {
                    indicateBean.setCurrentIndicate(Body_Mass_Index.get(0));
                } else if (indexData >= 18.5 && indexData <= 25) {
                    indicateBean.setCurrentIndicate(Body_Mass_Index.get(1));
                } else {
                    indicateBean.setCurrentIndicate(Body_Mass_Index.get(2));
                }
                break;
            case 3:
                List<String> Body_Fat_level = Arrays.asList(
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high),
                        context.getResources().getString(R.string.type_very_high));
                indicateBean.setIndicateDescribe(Body_Fat_level);
                // The female bands are the male bands moved up by 10. For a male: below 11 is low,
                // 11 to 21 is standard, above 21 up to 26 is high, and beyond that is very high.
                // So 23 is high for a male but standard for a female, and NaN reaches the last
                // else and reads very high.
                if (sex.equals("male")) {
                    if (indexData < 11) {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(0));
                    } else if (indexData >= 11 && indexData <= 21) {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(1));
                    } else if (indexData > 21 && indexData <= 26) {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(2));
                    } else {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(3));
                    }
                } else {
                    if (indexData < 21) {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(0));
                    } else if (indexData >= 21 && indexData <= 31) {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(1));
                    } else if (indexData > 31 && indexData <= 36) {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(2));
                    } else {
                        indicateBean.setCurrentIndicate(Body_Fat_level.get(3));
                    }
                }
                break;
            case 4:
                List<String> Subcutaneous_Fat = Arrays.asList(
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high));
                indicateBean.setIndicateDescribe(Subcutaneous_Fat);
                // Each sex has one standard band with both ends included: male 8.6 to 16.7, female
                // 18.5 to 26.7. Below it is low and above it is high, so 17 is high for a male but
                // low for a female.
                if (sex.equals("male")) {
                    if (indexData < 8.6) {
                        indicateBean.setCurrentIndicate(Subcutaneous_Fat.get(0));
                    } else if (indexData >= 8.6 && indexData <= 16.7) {
                        indicateBean.setCurrentIndicate(Subcutaneous_Fat.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Subcutaneous_Fat.get(2));
                    }
                } else {
                    if (indexData < 18.5) {
                        indicateBean.setCurrentIndicate(Subcutaneous_Fat.get(0));
                    } else if (indexData >= 18.5 && indexData <= 26.7) {
                        indicateBean.setCurrentIndicate(Subcutaneous_Fat.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Subcutaneous_Fat.get(2));
                    }
                }
                break;
            case 5:
                List<String> Visceral_Fat = Arrays.asList(
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high),
                        context.getResources().getString(R.string.type_very_high));
                indicateBean.setIndicateDescribe(Visceral_Fat);
                // This measure has no sex split and no low band, so entry 0 is standard. Up to 9
                // is standard, above 9 up to 14 is high, and above 14 is very high. For example,
                // 9.0 is standard and 9.5 is high.
                if (indexData <= 9) {
                    indicateBean.setCurrentIndicate(Visceral_Fat.get(0));
                } else if (indexData > 9 && indexData <= 14) {
                    indicateBean.setCurrentIndicate(Visceral_Fat.get(1));
                } else {
                    indicateBean.setCurrentIndicate(Visceral_Fat.get(2));
                }
                break;
            case 6:
                List<String> Body_Water = Arrays.asList(
                        context.getResources().getString(R.string.type_sufficient),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_low));
                indicateBean.setIndicateDescribe(Body_Water);
                // This list is ordered from best down, so entry 0 is sufficient. For a male, above
                // 65 is sufficient, 55 to 65 is standard and below 55 is low; the female
                // thresholds are 60 and 45. A NaN reading fails both tests and ends up low.
                if (sex.equals("male")) {
                    if (indexData > 65) {
                        indicateBean.setCurrentIndicate(Body_Water.get(0));
                    } else if (indexData >= 55 && indexData <= 65) {
                        indicateBean.setCurrentIndicate(Body_Water.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Body_Water.get(2));
                    }
                } else {
                    if (indexData > 60) {
                        indicateBean.setCurrentIndicate(Body_Water.get(0));
                    } else if (indexData >= 45 && indexData <= 60) {
                        indicateBean.setCurrentIndicate(Body_Water.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Body_Water.get(2));
                    }
                }
                break;
            case 7:
                List<String> Skeletal_Muscle = Arrays.asList(
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high));
                indicateBean.setIndicateDescribe(Skeletal_Muscle);
                // Standard runs from 49 to 59 inclusive for a male and from 40 to 50 for a female,
                // so a reading of 45 is low for a male but standard for a female.
                if (sex.equals("male")) {
                    if (indexData < 49) {
                        indicateBean.setCurrentIndicate(Skeletal_Muscle.get(0));
                    } else if (indexData >= 49 && indexData <= 59) {
                        indicateBean.setCurrentIndicate(Skeletal_Muscle.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Skeletal_Muscle.get(2));
                    }
                } else {
                    if (indexData < 40) {
                        indicateBean.setCurrentIndicate(Skeletal_Muscle.get(0));
                    } else if (indexData >= 40 && indexData <= 50) {
                        indicateBean.setCurrentIndicate(Skeletal_Muscle.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Skeletal_Muscle.get(2));
                    }
                }
                break;
            case 8:
                List<String> Boneweight = Arrays.asList(
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_high));
                indicateBean.setIndicateDescribe(Boneweight);
                // The tier comes from the stored weight of the last case-1 call, not from
                // indexData, which here is the bone reading. The male tiers are weight up to 60,
                // above 60 and below 75, then 75 and up. So a bone reading of 2.5 is standard at
                // weight 55 but low at weight 70, where standard starts at 2.7.
                if (sex.equals("male")) {
                    if (weight <= 60) {
                        if (indexData < 2.3) {
                            indicateBean.setCurrentIndicate(Boneweight.get(0));
                        } else if (indexData >= 2.3 && indexData <= 3.1) {
                            indicateBean.setCurrentIndicate(Boneweight.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Boneweight.get(2));
                        }
                    } else if (weight > 60 && weight < 75) {
                        if (indexData < 2.7) {
                            indicateBean.setCurrentIndicate(Boneweight.get(0));
                        } else if (indexData >= 2.7 && indexData <= 3.1) {
                            indicateBean.setCurrentIndicate(Boneweight.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Boneweight.get(2));
                        }
                    } else {
                        if (indexData < 3.0) {
                            indicateBean.setCurrentIndicate(Boneweight.get(0));
                        } else if (indexData >= 3.0 && indexData <= 3.4) {
                            indicateBean.setCurrentIndicate(Boneweight.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Boneweight.get(2));
                        }
                    }
                } else {
                    // The female tiers are up to 45, above 45 and below 60, then 60 and up. A
                    // weight of exactly 60 therefore already uses the 2.3 to 2.7 band, where a
                    // bone reading of 2.2 is low.
                    if (weight <= 45) {
                        if (indexData < 1.6) {
                            indicateBean.setCurrentIndicate(Boneweight.get(0));
                        } else if (indexData >= 1.6 && indexData <= 2.0) {
                            indicateBean.setCurrentIndicate(Boneweight.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Boneweight.get(2));
                        }
                    } else if (weight > 45 && weight < 60) {
                        if (indexData < 2.0) {
                            indicateBean.setCurrentIndicate(Boneweight.get(0));
                        } else if (indexData >= 2.0 && indexData <= 2.4) {
                            indicateBean.setCurrentIndicate(Boneweight.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Boneweight.get(2));
                        }
                    } else {
                        if (indexData < 2.3) {
                            indicateBean.setCurrentIndicate(Boneweight.get(0));
                        } else if (indexData >= 2.3 && indexData <= 2.7) {
                            indicateBean.setCurrentIndicate(Boneweight.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Boneweight.get(2));
                        }
                    }
                }
                break;
            case 10:
                List<String> Body_Shape = Arrays.asList(
                        context.getResources().getString(R.string.type_shape_none),
                        context.getResources().getString(R.string.type_shape_invisible_obesity),
                        context.getResources().getString(R.string.type_shape_hypokinesia),
                        context.getResources().getString(R.string.type_shape_lean),
                        context.getResources().getString(R.string.type_shape_standard),
                        context.getResources().getString(R.string.type_shape_lean_and_muscular),
                        context.getResources().getString(R.string.type_shape_fueling),
                        context.getResources().getString(R.string.type_shape_full_figured),
                        context.getResources().getString(R.string.type_shape_standard_muscle),
                        context.getResources().getString(R.string.type_shape_very_muscular));
                indicateBean.setIndicateDescribe(Body_Shape);
                // Here indexData is a shape code, not a measurement. intValue truncates toward
                // zero, so 4.9 picks entry 4, the standard shape, -0.5 picks entry 0, and NaN
                // becomes 0. After truncation the code must be 0 to 9, or get throws
                // IndexOutOfBoundsException.
                indicateBean.setCurrentIndicate(Body_Shape.get(indexData.intValue()));
                break;
            case 11:
                List<String> Protein = Arrays.asList(
                        context.getResources().getString(R.string.type_sufficient),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_low));
                indicateBean.setIndicateDescribe(Protein);
                // The layout matches body water, with sufficient first. For a male, above 18 is
                // sufficient, 16 to 18 is standard and below 16 is low; the female thresholds are
                // 16 and 14. So 17 is standard for a male and sufficient for a female.
                if (sex.equals("male")) {
                    if (indexData > 18) {
                        indicateBean.setCurrentIndicate(Protein.get(0));
                    } else if (indexData >= 16 && indexData <= 18) {
                        indicateBean.setCurrentIndicate(Protein.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Protein.get(2));
                    }
                } else {
                    if (indexData > 16) {
                        indicateBean.setCurrentIndicate(Protein.get(0));
                    } else if (indexData >= 14 && indexData <= 16) {
                        indicateBean.setCurrentIndicate(Protein.get(1));
                    } else {
                        indicateBean.setCurrentIndicate(Protein.get(2));
                    }
                }
                break;
            case 12:
                List<String> Lean_Body_Weight = Arrays.asList(
                        context.getResources().getString(R.string.type_standar)
                );
                indicateBean.setIndicateDescribe(Lean_Body_Weight);
                // This case always reports the single standard label. It reads neither indexData
                // nor sex, so a null in either is accepted here.
                indicateBean.setCurrentIndicate(Lean_Body_Weight.get(0));
                break;
            case 13:
                // The tiers here follow the height. For example, male 165 with 50 is standard, and
                // 53 maps to the sufficient label.
                List<String> Muscle_Mass = Arrays.asList(
                        context.getResources().getString(R.string.type_low),
                        context.getResources().getString(R.string.type_standar),
                        context.getResources().getString(R.string.type_sufficient));
                indicateBean.setIndicateDescribe(Muscle_Mass);
                // Each sex has three height tiers: male below 160, 160 to 170 inclusive, and above
                // 170; female below 150, 150 to 160 inclusive, and above 160. Height is an int, so
                // the tiers leave no gap: female 160 uses 32.9 to 37.5 and female 161 uses 36.5 to
                // 42.5.
                if (sex.equals("male")) {
                    if (height < 160) {
                        if (indexData < 38.5) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(0));
                        } else if (indexData >= 38.5 && indexData <= 46.5) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(2));
                        }
                    } else if (height >= 160 && height <= 170) {
                        if (indexData < 44) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(0));
                        } else if (indexData >= 44 && indexData <= 52.4) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(2));
                        }
                    } else {
                        if (indexData < 49.4) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(0));
                        } else if (indexData >= 49.4 && indexData <= 59.4) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(2));
                        }
                    }
                } else {
                    if (height < 150) {
                        if (indexData < 29.1) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(0));
                        } else if (indexData >= 29.1 && indexData <= 34.7) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(2));
                        }
                    } else if (height >= 150 && height <= 160) {
                        if (indexData < 32.9) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(0));
                        } else if (indexData >= 32.9 && indexData <= 37.5) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(2));
                        }
                    } else {
                        if (indexData < 36.5) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(0));
                        } else if (indexData >= 36.5 && indexData <= 42.5) {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(1));
                        } else {
                            indicateBean.setCurrentIndicate(Muscle_Mass.get(2));
                        }
                    }
                }
                break;
            case 14:
                List<String> Target = Arrays.asList(
                        context.getResources().getString(R.string.type_reach_standard),
                        context.getResources().getString(R.string.type_not_reach_standard)
                );
                // There are only two outcomes, and sex and height are not read. The int age is
                // widened to double for the comparison, so with age 30 a reading of 29.5 counts as
                // reached and 30.5 does not.
                indicateBean.setIndicateDescribe(Target);
                // Here the age is used as the target threshold. Equal counts as reached, and NaN
                // counts as not reached.
                if (indexData <= age) {
                    indicateBean.setCurrentIndicate(Target.get(0));
                } else {
                    indicateBean.setCurrentIndicate(Target.get(1));
                }
                break;
            default:
                // This covers every id without a case: 9, anything below 1 and anything above 14.
                // The bean gets an empty, non-null list and the no-standard text, and indexData is
                // never read, so a null reading does not throw here.
                indicateBean.setIndicateDescribe(new ArrayList<String>());
                indicateBean.setCurrentIndicate(context.getResources().getString(R.string.no_standard));
                break;
        }
        // Each call returns its own bean, so earlier results are never changed; the static weight
        // is the only thing carried from one call to the next.
        return indicateBean;
    }
}
