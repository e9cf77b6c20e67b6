/*
 * Event kinds that a presenter reports to a plate, and their callback.
 */
package ru.pelraro.presentation;

public interface EventsAcceptor {

    enum Event {
        LAUNCH, CALENDAR_DAY, USAGE_DAY, IMPRESSION, ABANDONED, POSTPONED, ACTION
    }

    void accept(Event event);
}
