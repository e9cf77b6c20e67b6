package ru.pelraro.mailbox.content.update;

/**
 * Asked between the steps of a database shrink whether to go on; a shrink that stops leaves the
 * database as it was.
 */
public interface ShrinkTerminationCondition {

    boolean shouldContinueShrink();
}
