/*
 * Turns a byte count into a text range of fixed-width buckets scaled by a divisor, and remembers
 * whether any value was negative.
 */
package ru.pelraro.util.analytics;

import java.math.BigDecimal;

public class SizeRangeFormatter {

    private final BigDecimal limit;
    private final double divisor;
    private boolean overLimit;

    public SizeRangeFormatter(long delimiter, double divisor) {
        this.limit = new BigDecimal(delimiter).movePointLeft(2);
        this.divisor = divisor;
    }


    /**
     * Bucket width in divisor units is delimiter / 100, and indexes 99 and up share one open-ended
     * label. A negative value returns "" and sets overLimit permanently, since nothing resets it.
     * Null cannot be passed.
     */
    public String format(Long value) {
        String format;
        if (value < 0) {
            overLimit = true;
            format = "";
        } else {
            int start = bucketIndex(value);
            if (start >= 99) {
                format = ">= " + formatLimit(99L);
            } else {
                format = formatLimit(start) + " - " + formatLimit(start + 1);
            }
        }
        return format;
    }

    private int bucketIndex(long bytesCount) {
        return (int) (bytesCount / divisor / limit.doubleValue());
    }

    private String formatLimit(long index) {
        BigDecimal value = new BigDecimal(index);
        BigDecimal bd = value.multiply(limit).stripTrailingZeros();
        if (bd.compareTo(BigDecimal.ZERO) == 0) {
            bd = BigDecimal.ZERO;
        }
        return bd.toPlainString();
    }

    public boolean isOverLimit() {
        return overLimit;
    }
}
