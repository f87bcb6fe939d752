/*
 * Checks the labels that IndicateUtils.getIndicate gives an indicator value for a user's sex,
 * height and age, using the app's strings in a Robolectric application. label() and assertLabels()
 * read only the current label. Each test probes values on and just past band edges, and the
 * bone-weight test relies on getIndicate keeping the last weight it was given.
 */
package com.zallelia.BodyFat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndicateUtilsTest {

    /** The current label of one value for a user of that height and age. */
    private static String label(int id, String sex, int height, int age, double value) {
        return IndicateUtils.getIndicate(RuntimeEnvironment.getApplication(), id, sex, height, age, value)
                .getCurrentIndicate();
    }

    private static void assertLabels(String sex, int id, int height, int age, double[] values, String... labels) {
        // values and labels pair up by index, and the assertion message names the id, sex and
        // value that failed.
        for (int i = 0; i < values.length; i++) {
            assertEquals(id + " " + sex + " " + values[i], labels[i], label(id, sex, height, age, values[i]));
        }
    }

    @Test
    public void labelsComeFromTheStringsAndUnknownIdsHaveNoStandard() {
        // Id 1 carries five labels, ordered from severely low to severely high.
        assertEquals(Arrays.asList("严重偏低", "偏低", "标准", "偏高", "严重偏高"),
                IndicateUtils.getIndicate(RuntimeEnvironment.getApplication(), 1, "male", 175, 30, 70.0)
                        .getIndicateDescribe());
        // An id with no table gives an empty label list and the no-standard label.
        IndicateBean unknown = IndicateUtils.getIndicate(RuntimeEnvironment.getApplication(), 9, "male", 175, 30, 1500.0);
        assertEquals(List.of(), unknown.getIndicateDescribe());
        assertEquals("无标准", unknown.getCurrentIndicate());
        // Id 10's label comes from a set of its own, not from id 1's five-step list.
        assertEquals("标准型", label(10, "male", 175, 30, 4.9));
        assertEquals("标准", label(12, "female", 160, 30, 0.95));
    }

    @Test
    public void weightBandsFollowTheStandardWeightOfHeightAndSex() {
        // Standard weight: male (175 - 80) * 0.7 = 66.5, female (1.37 * 160 - 110) * 0.45 = 49.14.
        assertLabels("male", 1, 175, 30, new double[] {53.2, 53.3, 59.85, 73.15, 79.8, 79.9},
                "严重偏低", "偏低", "标准", "标准", "偏高", "严重偏高");
        // The edges sit at 80, 90, 110 and 120% of the standard weight. The 90% and 110% ends stay
        // standard, 80% stays severely low and 120% stays high. For the female 49.14, 44.0 is
        // under 90% (44.226) and 59.0 is over 120% (58.968).
        assertLabels("female", 1, 160, 30, new double[] {39.3, 44.0, 49.14, 55.0, 59.0},
                "严重偏低", "偏低", "标准", "偏高", "严重偏高");
    }

    @Test
    public void boneWeightBandsFollowTheLastWeight() {
        // The call is made for its side effect: getIndicate keeps this weight for the bone bands
        // asserted next. So 3.2 kg is high after 60 or 70 kg, but falls inside the standard band
        // after 80 kg.
        label(1, "male", 175, 30, 60.0);
        assertLabels("male", 8, 175, 30, new double[] {2.2, 3.1, 3.2}, "偏低", "标准", "偏高");
        label(1, "male", 175, 30, 70.0);
        assertLabels("male", 8, 175, 30, new double[] {2.6, 2.9, 3.2}, "偏低", "标准", "偏高");
        label(1, "male", 175, 30, 80.0);
        assertLabels("male", 8, 175, 30, new double[] {2.9, 3.4, 3.5}, "偏低", "标准", "偏高");
        // The female bone bands follow the female weight set just before, not the earlier male
        // ones.
        label(1, "female", 160, 30, 45.0);
        assertLabels("female", 8, 160, 30, new double[] {1.5, 2.0, 2.1}, "偏低", "标准", "偏高");
        label(1, "female", 160, 30, 60.0);
        assertLabels("female", 8, 160, 30, new double[] {2.2, 2.7, 2.8}, "偏低", "标准", "偏高");
    }

    @Test
    public void bandsOfEachIndicatorBySexAtTheirEdges() {
        // Here 18.5 and 25 are both standard, so both ends of the band are inclusive, while 18.4
        // and 25.1 fall outside it.
        assertLabels("male", 2, 175, 30, new double[] {18.4, 18.5, 25, 25.1}, "偏低", "标准", "标准", "偏高");
        assertLabels("male", 3, 175, 30, new double[] {10.9, 11, 21, 26, 26.1}, "偏低", "标准", "标准", "偏高", "严重偏高");
        assertLabels("female", 3, 160, 30, new double[] {20.9, 31, 36, 36.1}, "偏低", "标准", "偏高", "严重偏高");
        assertLabels("male", 4, 175, 30, new double[] {8.5, 16.7, 16.8}, "偏低", "标准", "偏高");
        assertLabels("female", 4, 160, 30, new double[] {18.4, 26.7, 26.8}, "偏低", "标准", "偏高");
        // Id 5 is checked only from standard upward.
        assertLabels("female", 5, 160, 30, new double[] {9, 14, 14.1}, "标准", "偏高", "严重偏高");
        // For ids 6, 11 and 13 the top band is the sufficient label rather than high.
        assertLabels("male", 6, 175, 30, new double[] {54.9, 55, 65, 65.1}, "偏低", "标准", "标准", "充足");
        assertLabels("female", 6, 160, 30, new double[] {44.9, 60, 60.1}, "偏低", "标准", "充足");
        assertLabels("male", 7, 175, 30, new double[] {48.9, 59, 59.1}, "偏低", "标准", "偏高");
        assertLabels("female", 7, 160, 30, new double[] {39.9, 50, 50.1}, "偏低", "标准", "偏高");
        assertLabels("male", 11, 175, 30, new double[] {15.9, 18, 18.1}, "偏低", "标准", "充足");
        assertLabels("female", 11, 160, 30, new double[] {13.9, 16, 16.1}, "偏低", "标准", "充足");
        // Id 13's bands move with height, so each sex is checked at several heights. A male at
        // 159, 170 and 175 cm tops the standard band at 46.5, 52.4 and 59.4.
        assertLabels("male", 13, 159, 30, new double[] {38.4, 46.5, 46.6}, "偏低", "标准", "充足");
        assertLabels("male", 13, 170, 30, new double[] {43.9, 52.4, 52.5}, "偏低", "标准", "充足");
        assertLabels("male", 13, 175, 30, new double[] {49.3, 59.4, 59.5}, "偏低", "标准", "充足");
        assertLabels("female", 13, 149, 30, new double[] {29, 34.7, 34.8}, "偏低", "标准", "充足");
        assertLabels("female", 13, 150, 30, new double[] {32.8, 37.5, 37.6}, "偏低", "标准", "充足");
        assertLabels("female", 13, 161, 30, new double[] {36.4, 42.5, 42.6}, "偏低", "标准", "充足");
        // Id 14 is a pass/fail pair: 30 passes and 31 does not.
        assertLabels("male", 14, 175, 30, new double[] {30, 31}, "达标", "未达标");
    }
}
