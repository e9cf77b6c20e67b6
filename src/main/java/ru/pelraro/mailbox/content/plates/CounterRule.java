package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.presentation.EventsAcceptor;

/**
 * Shows a plate while the number of times one event happened in a period is between a minimum
 * and a maximum (both included). The count is judged once a session: the count when the rule is
 * first asked in a session holds until the next session, so events counted meanwhile (such as the
 * plate's own impression) do not take a plate away while it is shown.
 */
public class CounterRule implements ShowRule {

    private static final String KEY_SESSION_COUNT = "session_count";

    private final int mMin;
    private final int mMax;
    private final EventsAcceptor.Event mEvent;
    private final Period mPeriod;
    private final PeriodStorage mSessionStorage;

    public CounterRule(int min, int max, EventsAcceptor.Event event, Period period, PeriodStorage sessionStorage) {
        mMin = min;
        mMax = max;
        mEvent = event;
        mPeriod = period;
        mSessionStorage = sessionStorage;
    }

    public EventsAcceptor.Event getEvent() {
        return mEvent;
    }

    public Period getPeriod() {
        return mPeriod;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        if (event == mEvent) {
            mPeriod.increment();
        }
    }

    @Override
    public boolean canBeShown(Context context) {
        long count = mSessionStorage.getLong(KEY_SESSION_COUNT, -1);
        if (count < 0) {
            count = mPeriod.get();
            mSessionStorage.putLong(KEY_SESSION_COUNT, count);
        }
        return count >= mMin && count <= mMax;
    }
}
