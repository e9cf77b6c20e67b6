package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import java.util.Calendar;

import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.utils.TimeUtils;

/**
 * Lets one plate a day be shown: once a plate was shown today, the others wait for tomorrow,
 * while the plate shown may show again. All plates share the storage this rule keeps the last
 * shown plate in.
 */
public class OnePlatePerDayRule implements ShowRule {

    private static final String KEY_SHOWN_TIME = "shown_time";
    private static final String KEY_SHOWN_PLATE = "shown_plate";

    private final String mPlateId;
    private final PeriodStorage mStorage;
    private final TimeUtils.TimeProvider mTimeProvider;

    public OnePlatePerDayRule(String plateId, PeriodStorage storage, TimeUtils.TimeProvider timeProvider) {
        mPlateId = plateId;
        mStorage = storage;
        mTimeProvider = timeProvider;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        if (event == EventsAcceptor.Event.IMPRESSION) {
            mStorage.putLong(KEY_SHOWN_TIME, mTimeProvider.getCurrentTime());
            mStorage.putLong(KEY_SHOWN_PLATE, mPlateId.hashCode());
        }
    }

    @Override
    public boolean canBeShown(Context context) {
        long shownTime = mStorage.getLong(KEY_SHOWN_TIME, 0);
        return !isSameDay(shownTime, mTimeProvider.getCurrentTime())
                || mStorage.getLong(KEY_SHOWN_PLATE, 0) == mPlateId.hashCode();
    }

    private static boolean isSameDay(long first, long second) {
        Calendar one = Calendar.getInstance();
        one.setTimeInMillis(first);
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(second);
        return one.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && one.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
