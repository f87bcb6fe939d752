package com.quanolin.vtble;

/**
 * Scale types of the VTBLE SDK.
 */
public class Scale {
    /**
     * The categories a body-composition result is given in.
     */
    public static class ScaleInfo {
        /** Obesity level from the BMI, in rising order. */
        public enum ObesityLevel {
            /**
             * The name() of each constant is sent in the body-composition JSON. Renaming or
             * respelling one changes what apps receive.
             */
            VT_OBESITY_LEVEL_NORMAL,
            VT_OBESITY_LEVEL_OVERWEIGHT,
            VT_OBESITY_LEVEL_MILD,
            VT_OBESITY_LEVEL_MODERATE,
            VT_OBESITY_LEVEL_SEVERE,
            VT_OBESITY_LEVEL_MORBID
        }

        /** Body shape from the fat band (low, standard, high) and the muscle band. */
        public enum BodyShape {
            VT_BODY_SHAPE_INVALID,
            VT_BODY_SHAPE_SLENDER,
            VT_BODY_SHAPE_LEAN,
            VT_BODY_SHAPE_WELL_BUILT,
            VT_BODY_SHAPE_SLIM,
            VT_BODY_SHAPE_FIT,
            VT_BODY_SHAPE_ATHLETIC,
            VT_BODY_SHAPE_HIDDEN_FAT,
            VT_BODY_SHAPE_CHUBBY,
            VT_BODY_SHAPE_BEEFY
        }

        /** Nutrition state from the BMI, from severe malnutrition to severe overnutrition. */
        public enum NutritionState {
            /**
             * As with ObesityLevel, these names, spelled exactly as here, are the values apps see.
             */
            VT_NUTRITRUE_STATE_SEVERELY_MALNUTRITION,
            VT_NUTRITRUE_STATE_MODERATE_MALNUTRITION,
            VT_NUTRITRUE_STATE_MALNUTRITION,
            VT_NUTRITRUE_STATE_NORMAL,
            VT_NUTRITRUE_STATE_OVERNUTRITION,
            VT_NUTRITRUE_STATE_SEVERLY_OVERNUTRITION
        }
    }
}
