/*
 * Checks QNUser's conversion to the BleUser the services take, the BodyScoreUtils shape and body
 * scores, and the body composition QNScaleStoreData computes from a weight and resistance50. Each
 * user has the strong shape, the running goal, athlete type 1, slot 3, key 1234 and a birth date
 * that makes the age 30.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.util.BodyScoreUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user as the services get it, the body scores, and a measurement's body composition as QNScaleData.
 */
@RunWith(RobolectricTestRunner.class)
public class QNUserAndScaleDataTest {

    /**
     * Goes back the given years plus one extra day, so the birthday has just passed and the
     * computed age equals the count whatever today's date is.
     */
    private static Date yearsAgo(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    private static QNUser user(String gender, int height) {
        return new QNUser().init("u1", height, gender, yearsAgo(30), 1, UserShape.SHAPE_STRONG,
                UserGoal.POWER_OFTEN_RUN, 0, 3, 1234, null);
    }

    @Test
    public void userBecomesBleUserAndShapeGivesScores() {
        QNUser user = user("female", 160);
        BleUser bleUser = user.toBleUser(user);
        assertEquals(BleUser.GENDER_FEMALE, bleUser.getGender());
        assertEquals(160, bleUser.getHeight());
        assertEquals(30, bleUser.getAge());
        assertEquals(1, bleUser.getAthleteType());
        assertEquals(3, bleUser.getUserIndex());
        assertEquals(1234, bleUser.getUserKey());
        // Gender matching is case-sensitive: "Male" gives null where "male" works in later tests.
        assertNull(user("Male", 160).toBleUser(user("Male", 160)));

        // The strong shape with the running goal scores 4; no shape with the lose-fat goal gives
        // -1.
        assertEquals(4, BodyScoreUtils.getShapeScore(user.getUserShape(), user.getUserGoal()));
        assertEquals(-1, BodyScoreUtils.getShapeScore(UserShape.SHAPE_NONE, UserGoal.GOAL_LOSE_FAT));
        assertEquals(12, BodyScoreUtils.getBodyScore(1, 4));
        assertEquals(9, BodyScoreUtils.getBodyScore(1, 9));
    }

    private static QNScaleData measure(QNUser user, double weight, int resistance) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        storeData.setUser(user);
        storeData.setWeight(weight);
        storeData.setResistance50(resistance);
        return storeData.generateScaleData();
    }

    @Test
    public void measurementGivesBodyCompositionItems() {
        QNScaleData data = measure(user("male", 175), 70, 500);
        // Expected values by item type 1 to 14 in order; for example type 2, the BMI, is 70 /
        // 1.75² = 22.86, rounded to 22.9.
        double[] expected = {70, 22.9, 18.1, 14.5, 6.9, 59.8, 54.5, 2.9, 1608, 4, 18.0, 57.3, 54.5, 31};
        assertEquals(14, data.getAllItem().size());
        for (int type = 1; type <= 14; type++) {
            assertEquals("type " + type, expected[type - 1], data.getItem(type).getValue(), 0.001);
        }
        assertEquals("Body Fat", data.getItem(3).getName());

        QNScaleData female = measure(user("female", 160), 60, 600);
        // A 60 kg woman of 160 cm at resistance 600 gives 29.8 body fat, while item 10 stays at 4
        // as for the man.
        assertEquals(29.8, female.getItem(3).getValue(), 0.001);
        assertEquals(4, female.getItem(10).getValue(), 0.001);
    }

    @Test
    public void withoutResistanceOnlyWeightAndBmi() {
        // Resistance 0 leaves body fat at 0 while BMI is still computed; without a user the weight
        // remains but BMI is 0, as no height is known.
        QNScaleData data = measure(user("male", 175), 70, 0);
        assertEquals(22.9, data.getItem(2).getValue(), 0.001);
        assertEquals(0, data.getItem(3).getValue(), 0.001);
        assertEquals(70, measure(null, 70, 500).getItem(1).getValue(), 0.001);
        assertEquals(0, measure(null, 70, 500).getItem(2).getValue(), 0.001);
    }
}
