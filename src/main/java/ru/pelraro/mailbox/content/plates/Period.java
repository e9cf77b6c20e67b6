package ru.pelraro.mailbox.content.plates;

import java.util.Calendar;

/**
 * The span over which a counter rule counts its events: the session, ever, the app version, or a
 * number of months and days from the first event counted.
 */
public abstract class Period {

    private static final String KEY_COUNT = "count";

    private final PeriodStorage mStorage;

    protected Period(PeriodStorage storage) {
        mStorage = storage;
    }

    /**
     * How many events were counted in the current span.
     */
    public int get() {
        if (isOver(mStorage)) {
            return 0;
        }
        return (int) mStorage.getLong(KEY_COUNT, 0);
    }

    public void increment() {
        int count = get();
        if (count == 0) {
            start(mStorage);
        }
        mStorage.putLong(KEY_COUNT, count + 1);
    }

    /**
     * True when the span the stored count belongs to has ended, so it no longer counts.
     */
    protected abstract boolean isOver(PeriodStorage storage);

    /**
     * Notes the start of a new span when its first event is counted.
     */
    protected abstract void start(PeriodStorage storage);

    /**
     * The session: the storage itself is the session's memory.
     */
    public static class SessionPeriod extends Period {

        public SessionPeriod(PeriodStorage storage) {
            super(storage);
        }

        @Override
        protected boolean isOver(PeriodStorage storage) {
            return false;
        }

        @Override
        protected void start(PeriodStorage storage) {
        }
    }

    /**
     * For ever.
     */
    public static class EverPeriod extends SessionPeriod {

        public EverPeriod(PeriodStorage storage) {
            super(storage);
        }
    }

    /**
     * Since the app was updated to the version that runs now.
     */
    public static class VersionPeriod extends Period {

        private static final String KEY_VERSION = "version";

        public VersionPeriod(PeriodStorage storage) {
            super(storage);
        }

        @Override
        protected boolean isOver(PeriodStorage storage) {
            return storage.getLong(KEY_VERSION, -1) != storage.getAppVersion();
        }

        @Override
        protected void start(PeriodStorage storage) {
            storage.putLong(KEY_VERSION, storage.getAppVersion());
        }
    }

    /**
     * A number of months and days from the first event counted; the count starts again after.
     */
    public static class DatePeriod extends Period {

        private static final String KEY_START = "start";

        private final int mMonths;
        private final int mDays;

        public DatePeriod(PeriodStorage storage, int months) {
            this(storage, months, 0);
        }

        public DatePeriod(PeriodStorage storage, int months, int days) {
            super(storage);
            mMonths = months;
            mDays = days;
        }

        @Override
        protected boolean isOver(PeriodStorage storage) {
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(storage.getLong(KEY_START, 0));
            end.add(Calendar.MONTH, mMonths);
            end.add(Calendar.DAY_OF_MONTH, mDays);
            return System.currentTimeMillis() >= end.getTimeInMillis();
        }

        @Override
        protected void start(PeriodStorage storage) {
            storage.putLong(KEY_START, System.currentTimeMillis());
        }
    }
}
