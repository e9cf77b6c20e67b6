/*
 * One shared instance with no state picks DateUtils flags by comparing the date's year and day of
 * year with the current time, then formats the date through the given context.
 */
package ru.pelraro.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Dates as the mail list shows them: the time for today, day and month for this year, the full
 * date otherwise.
 */
public class DateFormatter {

    private static final DateFormatter INSTANCE = new DateFormatter();

    private DateFormatter() {
    }

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    public String format(long time, Context context) {
        int flags;
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        boolean thisYear = date.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        // Both the year and the day of year must match, because the day of year alone would also
        // match the same date in other years.
        if (thisYear && date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        } else if (thisYear) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            // Every date outside the current year, future ones included, gets a numeric date with
            // the year.
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }
}
