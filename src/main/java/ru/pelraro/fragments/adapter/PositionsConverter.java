/*
 * Adds lookups over the converted item list: the last list index of a type-1 item mapped to a
 * given position, a prefetch index derived from the advertising settings, and the mapped positions
 * of type-1 items in an index range. Settings are optional; without them, or with an empty list,
 * the prefetch index is 0.
 */
package ru.pelraro.fragments.adapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailsListPositionsConverter")
class PositionsConverter extends StrategyPositionConverter {
    private static final Log LOG5 = Log.getLog(PositionsConverter.class);

    private AdvertisingSettings settings;

    public PositionsConverter(DelegatingAdapter<? extends DataItem, String> adapter, PlateValueFactory plateValueFactory) {
        super(adapter, plateValueFactory);
    }

    void setSettings(AdvertisingSettings settings) {
        this.settings = settings;
    }

    /**
     * Scans the whole list and keeps the last match, returning -1 when none is found. For example,
     * if indexes 3 and 7 match, the result is 7.
     */
    private int findLastAdPosition(int position) {
        int adPosition = -1;
        for (int i = 0; i < getCount(); i++) {
            ListItem listItem = getItem(i);
            if (listItem.getType() == 1 && listItem.getPosition() == position) {
                adPosition = i;
            }
        }
        return adPosition;
    }

    public int findAdPosition(int position) {
        return findLastAdPosition(position);
    }

    public int getPrefetchPosition(int lastVisibleMailPosition) {
        if (hasSettings() && getCount() != 0) {
            int position;
            // With 20 items and a distance of 5, a last visible position of 10 gives 15, while 16
            // gives 21, which is too high, so the result is 19. A distance of 0 also gives 19.
            if (getSettings().getPrefetchDistance() == 0 || (position = lastVisibleMailPosition + getSettings().getPrefetchDistance()) >= getCount()) {
                return getCount() - 1;
            }
            return position;
        } else {
            return 0;
        }
    }

    private AdvertisingSettings getSettings() {
        return settings;
    }

    private boolean hasSettings() {
        return getSettings() != null;
    }

    public List<Integer> notifyRangeChanged(int startPosition, int endPosition) {
        List<Integer> notifyPositions = new ArrayList<Integer>();
        // Both ends are inclusive, so endPosition must be below getCount, or getItem throws
        // IndexOutOfBoundsException.
        for (int i = startPosition; i <= endPosition; i++) {
            if (getItem(i).getType() == 1) {
                notifyPositions.add(getItem(i).getPosition());
            }
        }
        return notifyPositions;
    }
}
