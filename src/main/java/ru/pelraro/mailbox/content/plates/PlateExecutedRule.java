/*
 * Hides a plate once an ACTION event reaches any rule holding its id. Other events change nothing,
 * and the plate stays hidden for as long as the process lives.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.presentation.EventsAcceptor;

/**
 * Hides a custom plate once the user took its action, for the rest of the session.
 */
public class PlateExecutedRule implements ShowRule {

    /**
     * Static and shared by all rules, so a rule rebuilt for the same id still sees the action.
     * Each access locks the set.
     */
    private static final Set<String> EXECUTED = new HashSet<>();

    private final String mPlateId;

    public PlateExecutedRule(String plateId) {
        mPlateId = plateId;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        if (event == EventsAcceptor.Event.ACTION) {
            synchronized (EXECUTED) {
                EXECUTED.add(mPlateId);
            }
        }
    }

    @Override
    public boolean canBeShown(Context context) {
        synchronized (EXECUTED) {
            return !EXECUTED.contains(mPlateId);
        }
    }
}
