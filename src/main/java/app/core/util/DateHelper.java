package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    /** True when both dates fall on the same day in the device's zone. */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** The time in the device's time format, in the given zone. */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, zone);
    }

    /** The date in the device's date format, in the given zone. */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, zone);
    }

    private static String format(DateFormat format, Date date, TimeZone zone) {
        format.setTimeZone(zone);
        return format.format(date);
    }
}
