package ru.pelraro.mailbox.content.plates;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.presentation.EventsAcceptor;

/**
 * Shows a plate from one date to another, both days included ("yyyy-MM-dd"); a missing bound
 * leaves that side open, a date that does not parse shows the plate never.
 */
public class CalendarRule implements ShowRule {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final String mFrom;
    private final String mTo;

    public CalendarRule(String from, String to) {
        mFrom = from;
        mTo = to;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // The dates alone decide.
    }

    @Override
    public boolean canBeShown(Context context) {
        try {
            Date now = new Date();
            return (TextUtils.isEmpty(mFrom) || !now.before(parse(mFrom)))
                    && (TextUtils.isEmpty(mTo) || now.before(dayAfter(parse(mTo))));
        } catch (ParseException e) {
            return false;
        }
    }

    private static Date parse(String date) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
    }

    private static Date dayAfter(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
