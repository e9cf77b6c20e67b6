/*
 * Checks that CompositeShowRuleAnd shows only when both rules do and CompositeShowRuleOr when
 * either does, using rules that return a fixed answer.
 */
package ru.pelraro.mailbox.content.plates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompositeShowRuleTest {

    /**
     * Fixed-answer rules; canBeShown gets null in every call here and their answer does not depend
     * on it.
     */
    private static final ShowRule SHOWN = new PredefinedResultRule(true);
    private static final ShowRule HIDDEN = new PredefinedResultRule(false);

    @Test
    public void andNeedsEveryRuleAndOrAnyRule() {
        assertTrue(new CompositeShowRuleAnd(SHOWN, SHOWN).canBeShown(null));
        assertFalse(new CompositeShowRuleAnd(SHOWN, HIDDEN).canBeShown(null));
        assertTrue(new CompositeShowRuleOr(HIDDEN, SHOWN).canBeShown(null));
        assertFalse(new CompositeShowRuleOr(HIDDEN, HIDDEN).canBeShown(null));
    }
}
