/*
 * Two static date helpers: a whole-year age measured against the current time in the default
 * calendar, and a fixed-pattern timestamp.
 */
package com.qn.device.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 周岁年龄：今年减出生年，今年的生日还没到再减一；生日在将来时为负
     */
    public static int getAge(Date birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int birthMonth = birth.get(Calendar.MONTH);
        // For example, a birth year 30 years back with the birthday on the 15th of the current
        // month, checked on the 10th, gives 30 minus 1 = 29.
        if (nowMonth < birthMonth || (nowMonth == birthMonth
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String format(Date date) {
        // A new formatter is created on each call, so calls share no formatter state. Locale.US
        // fixes the digits whatever the device's locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
