package ru.pelraro.analytics;

/**
 * Rounds a measured value (a duration in ms, a size, a count) down to a multiple of a step, so
 * analytics get coarse buckets instead of raw numbers. A negative or missing value marks the
 * measurement as failed: {@link #shouldSkip()} and its aliases then return true, and the caller
 * does not report it.
 */
public class DurationFormatter {
    private final long step;
    private boolean skip;

    public DurationFormatter(long step) {
        this.step = step;
    }

    public DurationFormatter(String step) {
        this(Long.parseLong(step));
    }

    /**
     * For a step of 100, 345 gives "300" and 99 gives "0"; a negative or missing value gives "0"
     * and marks the measurement as failed.
     */
    public String format(Long value) {
        skip = value == null || value < 0;
        if (skip) {
            return "0";
        }
        return String.valueOf(value / step * step);
    }

    public boolean shouldSkip() {
        return skip;
    }

    public boolean isSkipped() {
        return shouldSkip();
    }

    public boolean isFailed() {
        return shouldSkip();
    }

    public boolean isLimitReached() {
        return shouldSkip();
    }
}
