package com.dravanex.scale.wsp.utils;

import android.text.TextUtils;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.regex.Pattern;

/**
 * Helpers of the WSP scale session.
 */
public class WspUtils {

    /** A signed decimal degree: up to three integer digits and any number of decimals. */
    private static final Pattern COORDINATE = Pattern.compile("[+-]?\\d{1,3}(\\.\\d+)?");

    /**
     * Whether the text is a latitude or longitude in decimal degrees, as "12.5", "-3.25" or
     * "+012.5000", between -180 and 180.
     */
    public static boolean isLatOrLong(String latOrLong) {
        // Null and empty fail before matching. The pattern rejects "1234", ".5", "1e2" and
        // embedded spaces.
        if (TextUtils.isEmpty(latOrLong) || !COORDINATE.matcher(latOrLong).matches()) {
            return false;
        }
        // After the match the parse cannot fail. "-180" passes, "180.5" and "999" fail, and
        // latitude is held to the same 180 bound.
        return Math.abs(Double.parseDouble(latOrLong)) <= 180;
    }

    /** The user's info as the scale keeps it in the user's slot. */
    public static UserInfo transBleUserToUserInfo(BleUser user) {
        // user must not be null; fields are copied in UserInfo's constructor order.
        return new UserInfo(user.getUserIndex(), user.getUserKey(), user.getGender(), user.getAge(),
                user.getHeight(), user.getAlgorithm());
    }
}
