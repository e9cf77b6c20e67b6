package ru.pelraro.mailbox.content;

/**
 * Splits the values from start to end into ranges of one step each and names the range a value
 * falls in, so measurements are reported as coarse ranges.
 */
public class RangeSequenceCalculator {
    private final long step;
    private final long start;
    private final long end;

    public RangeSequenceCalculator(long step, long start, long end) {
        this.step = step;
        this.start = start;
        this.end = end;
    }

    /**
     * With step 220, start 0 and end 3460: 500 gives "440-660", 3400 gives "3300-3460", 4000
     * gives ">=3460"; a value below start gives "<" and the start.
     */
    public String getRange(long value) {
        if (value < start) {
            return "<" + start;
        }
        if (value >= end) {
            return ">=" + end;
        }
        long lower = start + (value - start) / step * step;
        return lower + "-" + Math.min(lower + step, end);
    }
}
