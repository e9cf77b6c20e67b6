/*
 * Checks SizeRangeFormatter's labels: small and mid sizes fall in 0.5 MB ranges, a size far past
 * the last range gives an open ">=" label, and a negative size gives an empty label.
 */
package ru.pelraro.util.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SizeRangeFormatterTest {

    @Test
    public void formatsBucketsAndOpenEndAndNegative() {
        // buckets of 0.5 MB
        SizeRangeFormatter formatter = new SizeRangeFormatter(50, 1024 * 1024);
        assertEquals("0 - 0.5", formatter.format(100L));
        assertEquals("1 - 1.5", formatter.format((long) (1.2 * 1024 * 1024)));
        assertEquals(">= 49.5", formatter.format(60L * 1024 * 1024));
        assertFalse(formatter.isOverLimit());
        // Only the negative size sets isOverLimit; the open-ended 60 MB label did not.
        assertEquals("", formatter.format(-1L));
        assertTrue(formatter.isOverLimit());
    }
}
