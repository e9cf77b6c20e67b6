/*
 * A show rule with a fixed answer: canBeShown returns the flag given to the constructor for any
 * context, and events are ignored.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.presentation.EventsAcceptor;

public class PredefinedResultRule implements ShowRule {

    private final boolean mResult;

    public PredefinedResultRule(boolean result) {
        mResult = result;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Nothing to do here
    }

    @Override
    public boolean canBeShown(Context context) {
        return mResult;
    }
}
