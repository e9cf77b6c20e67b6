/*
 * A show rule that asks LaunchCounter for the current day number and lets the held
 * ShowDaysSequence decide whether that day falls inside it. Events are ignored, and the sequence
 * is exposed through a getter.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.mailbox.content.ShowDaysSequence;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.util.LaunchCounter;

public class ShowDaysSequenceRule implements ShowRule {

    private final ShowDaysSequence mShowDaysSequence;

    public ShowDaysSequenceRule(ShowDaysSequence showDaysSequence) {
        mShowDaysSequence = showDaysSequence;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Nothing to do here
    }

    public ShowDaysSequence getShowDaysSequence() {
        return mShowDaysSequence;
    }

    @Override
    public boolean canBeShown(Context context) {
        int currentDay = LaunchCounter.getDay(context);
        return mShowDaysSequence.isDayWithinSequence(currentDay);
    }
}
