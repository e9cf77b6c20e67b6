package ru.pelraro.mailbox.content;

/**
 * The launch days (counted from the first launch) on which a plate may be shown.
 */
public interface ShowDaysSequence {

    boolean isDayWithinSequence(int day);

    /**
     * The position of the day in the sequence, from 0; -1 when the day is not in it.
     */
    int getIndexWithinSequence(int day);
}
