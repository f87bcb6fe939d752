package com.dortano.multicriteriasdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers of the SDK, in the phone's time zone.
 */
public class TimerHelper {

    /** Milliseconds since the epoch of a time written in the given format. */
    public static long stringToLong(String time, String format) throws ParseException {
        // A new format on each call because SimpleDateFormat is not thread-safe. Locale.US keeps
        // parsing independent of the phone's language.
        return new SimpleDateFormat(format, Locale.US).parse(time).getTime();
    }

    /** The phone's current time as yyyy-MM-dd HH:mm. */
    public static String getNowSystemTimeToMinute() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
