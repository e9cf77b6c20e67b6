/*
 * Picks and runs one Callable according to the current connection quality. select reads the
 * quality from the ConnectionClassSource held by the Locator, looks up the Callable the Builder
 * assigned to it, and calls it, wrapping any exception in IllegalStateException. The Builder fills
 * POOR through EXCELLENT plus UNKNOWN, so lookups for those five values find a Callable.
 */
package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.utils.Locator;

public class QualityCallableSelector<T> {

    /**
     * Quality levels in ascending order; the Builder walks them forward or backward to fill gaps.
     */
    public static final List<ConnectionQuality> qualities = new ArrayList<>();

    static {
        qualities.add(ConnectionQuality.POOR);
        qualities.add(ConnectionQuality.MODERATE);
        qualities.add(ConnectionQuality.GOOD);
        qualities.add(ConnectionQuality.EXCELLENT);

    }
    private Map<ConnectionQuality, Callable<T>> callables;
    private Context context;

    private QualityCallableSelector(Context context, Map<ConnectionQuality, Callable<T>> callables) {
        this.context = context;
        this.callables = callables;
    }

    public T select() {
        ConnectionQuality quality = currentQuality();
        try {
            return callables.get(quality).call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ConnectionQuality currentQuality() {
        return Locator.from(context).locate(ConnectionClassSource.class).getQuality();
    }

    public static class Builder<T> {
        /**
         * Set by whichever put method was called last: putCallable makes the walk run from POOR
         * upward, and putCallables runs it from EXCELLENT downward.
         */
        private boolean ascending;
        private Context context;
        private Map<ConnectionQuality, Callable<T>> callables = new LinkedHashMap<>();
        /**
         * The default fallback returns null, so select returns null for every quality it covers.
         */
        private Callable<T> fallback = new Callable<T>() {
            @Override
            public T call() throws Exception {
                return null;
            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        public Builder<T> setFallback(Callable<T> fallback) {
            this.fallback = fallback;
            return this;
        }

        public Builder<T> putCallable(ConnectionQuality quality, Callable<T> callable) {
            this.callables.put(quality, callable);
            ascending = true;
            return this;
        }

        public Builder<T> putCallables(Callable<T> callable, ConnectionQuality... qualities) {
            for (ConnectionQuality quality : qualities) {
                this.callables.put(quality, callable);
            }
            ascending = false;
            return this;
        }

        public final QualityCallableSelector<T> build () {
            Map<ConnectionQuality, Callable<T>> callableMap = buildCallableMap();
            return new QualityCallableSelector<T>(context, callableMap);
        }

        // A quality without its own callable reuses the last one met in iteration order, else the fallback.
        private Map<ConnectionQuality, Callable<T>> buildCallableMap() {
            // E.g. putCallable(GOOD, a) alone walks upward: POOR and MODERATE get the fallback,
            // GOOD and EXCELLENT get a. putCallables(b, MODERATE) alone walks downward: EXCELLENT
            // and GOOD get the fallback, MODERATE and POOR get b.
            Map<ConnectionQuality, Callable<T>> result = new LinkedHashMap<>();
            Callable<T> previousCallable = null;
            ListIterator<ConnectionQuality> iterator = qualityIterator();
            ConnectionQuality nextQuality = null;
            while ((nextQuality = nextQuality(iterator)) != null)  {
                Callable<T> callable = callables.get(nextQuality);
                if (callable == null) {
                    if (previousCallable == null) {
                        callable = fallback;
                    } else {
                        callable = previousCallable;
                    }
                } else {
                    previousCallable = callable;
                }
                result.put(nextQuality, callable);
            }
            // UNKNOWN is put last and always maps to the fallback, overriding anything given for
            // it through the builder.
            result.put(ConnectionQuality.UNKNOWN, fallback);
            return result;
        }

        @NonNull
        private ListIterator<ConnectionQuality> qualityIterator() {
            // Starting at size() places the iterator past the end, so previous() yields EXCELLENT
            // first.
            return qualities.listIterator(ascending ? 0 : qualities.size());
        }

        private boolean hasNextQuality(ListIterator<ConnectionQuality> iterator) {
            return ascending ? iterator.hasNext() : iterator.hasPrevious();
        }

        @Nullable
        private ConnectionQuality nextQuality(ListIterator<ConnectionQuality> iterator) {
            // Returns null once the walk is exhausted, which ends the loop in buildCallableMap.
            return hasNextQuality(iterator) ?
                    (ascending ? iterator.next() : iterator.previous())
                    : null;
        }
    }
}
