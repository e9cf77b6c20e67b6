/*
 * Tests CounterRule bounds and the Period counts behind them. A shared PeriodStorage stands for
 * the counts that outlive sessions, while rule() gives each session a separate in-memory storage,
 * so a new session is a new rule over the old counts.
 */
package ru.pelraro.mailbox.content.plates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.pelraro.presentation.EventsAcceptor.Event;

public class CounterRuleTest {

    /**
     * Each session has its own in-memory storage; the counts themselves outlive sessions.
     */
    private static CounterRule rule(String test, int session, int min, int max, Event event, Period period) {
        // Names the session storage from the test name and session number, so each session starts
        // empty while sessions of one test keep apart from other tests.
        return new CounterRule(min, max, event, period, new PeriodStorage.InMemoryStorage(test + "_session" + session, event.name()));
    }

    @Test
    public void abandonedPlateStaysForTheSessionAndIsHiddenInTheNext() {
        PeriodStorage counts = new PeriodStorage.InMemoryStorage("abandoned", "ABANDONED");
        // Min 0 and max 0: shown only while the ABANDONED count is zero.
        CounterRule first = rule("abandoned", 1, 0, 0, Event.ABANDONED, new Period.DatePeriod(counts, 1));

        assertTrue(first.canBeShown(null));
        first.accept(Event.IMPRESSION);
        first.accept(Event.ABANDONED);
        // Still shown after the abandon, because the rule keeps its answer for the session.
        assertTrue(first.canBeShown(null));

        // A new session over the same counts now sees one abandon, above max 0, and hides the
        // plate.
        assertFalse(rule("abandoned", 2, 0, 0, Event.ABANDONED, new Period.DatePeriod(counts, 1)).canBeShown(null));
    }

    @Test
    public void launchCounterShowsFromTheFifthLaunch() {
        PeriodStorage counts = new PeriodStorage.InMemoryStorage("launch", "LAUNCH");
        for (int launch = 1; launch <= 5; launch++) {
            // Min 5, no real max: launches 1 to 4 are below the minimum, and launch 5 brings the
            // count to 5 and shows it.
            CounterRule rule = rule("launch", launch, 5, Integer.MAX_VALUE, Event.LAUNCH, new Period.EverPeriod(counts));
            rule.accept(Event.LAUNCH);
            assertEquals(launch == 5, rule.canBeShown(null));
        }
    }

    @Test
    public void countStartsAgainOnceThePeriodIsOver() {
        // With these zero arguments the period is already over, so the two increments leave the
        // count at 0.
        Period period = new Period.DatePeriod(new PeriodStorage.InMemoryStorage("over", "ACTION"), 0, 0);
        period.increment();
        period.increment();

        assertEquals(0, period.get());
    }
}
