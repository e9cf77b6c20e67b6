/*
 * Checks that two OnePlatePerDayRule instances sharing a root storage let only one plate show per
 * calendar day, with the time taken from a settable clock.
 */
package ru.pelraro.mailbox.content.plates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

import ru.pelraro.presentation.EventsAcceptor.Event;
import ru.pelraro.utils.TimeUtils;

public class OnePlatePerDayRuleTest {

    /**
     * Lets the test set the current time the rules read.
     */
    private static class Clock extends TimeUtils.TimeProvider {
        long now;

        @Override
        public long getCurrentTime() {
            return now;
        }
    }

    @Test
    public void aPlateShownTodayKeepsTheOthersBackUntilTomorrow() {
        // Both rules use this root, which is how the second one sees the first's impression.
        PeriodStorage root = new PeriodStorage.InMemoryStorage("_root_test", "");
        Clock clock = new Clock();
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 2, 10, 0);
        clock.now = day.getTimeInMillis();
        OnePlatePerDayRule first = new OnePlatePerDayRule("first", root, clock);
        OnePlatePerDayRule second = new OnePlatePerDayRule("second", root, clock);

        first.accept(Event.IMPRESSION);
        // Same day at 23:00: the plate that had its impression may still show, the other may not.
        day.set(Calendar.HOUR_OF_DAY, 23);
        clock.now = day.getTimeInMillis();
        assertTrue(first.canBeShown(null));
        assertFalse(second.canBeShown(null));

        // Two hours later is 01:00 on the next day, so the second plate may show.
        day.add(Calendar.HOUR_OF_DAY, 2);
        clock.now = day.getTimeInMillis();
        assertTrue(second.canBeShown(null));
    }
}
