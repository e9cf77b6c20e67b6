/*
 * Checks DurationFormatter with step 100. 345 rounds down to 300 and is kept, a negative value
 * formats to 0 and marks the value skipped, and null formats to 0 and marks it failed.
 */
package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DurationFormatterTest {

    @Test
    public void roundsDownToTheStepAndFlagsMissingOrNegativeValues() {
        DurationFormatter formatter = new DurationFormatter("100");
        assertEquals("300", formatter.format(345L));
        assertFalse(formatter.shouldSkip());
        assertEquals("0", formatter.format(-5L));
        assertTrue(formatter.isSkipped());
        assertEquals("0", formatter.format(null));
        assertTrue(formatter.isFailed());
    }
}
