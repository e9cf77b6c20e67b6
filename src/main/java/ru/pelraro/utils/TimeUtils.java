package ru.pelraro.utils;

import java.util.concurrent.TimeUnit;

/**
 * Time helpers.
 */
public final class TimeUtils {

    /**
     * The clock, as an object so tests can replace it.
     */
    public static class TimeProvider {

        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    private TimeUtils() {
    }

    /**
     * Whole days from one time to another (in ms); negative when {@code to} is earlier.
     */
    public static long getDaysBetween(long from, long to) {
        return TimeUnit.MILLISECONDS.toDays(to - from);
    }
}
