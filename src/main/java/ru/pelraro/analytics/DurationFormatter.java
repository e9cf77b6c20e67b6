package ru.pelraro.analytics;

/**
 * Rounds a measured value (a duration in ms, a size, a count) down to a multiple of a step, so
 * analytics get coarse buckets instead of raw numbers. A value below one step (or none) marks the
 * measurement as not worth reporting: {@link #shouldSkip()} and its aliases then return true.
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
     * For a step of 100, 345 gives "300" and 99 gives "0" (and marks the value to be skipped).
     */
    public String format(Long value) {
        skip = value == null || value < step;
        if (value == null) {
            return "0";
        }
        return String.valueOf(Math.max(0, value) / step * step);
    }

    public boolean shouldSkip() {
        return skip;
    }

    public boolean isEnabled() {
        return shouldSkip();
    }

    public boolean isFailed() {
        return shouldSkip();
    }

    public boolean isLimitReached() {
        return shouldSkip();
    }
}
