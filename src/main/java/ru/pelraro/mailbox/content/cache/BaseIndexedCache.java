package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.RawId;

/**
 * Items in memory by their row id, answering {@link IndexQuery}s on their
 * {@link CacheIndexField}s. A subclass tells the value of a field for an item.
 */
public abstract class BaseIndexedCache<T extends RawId<ID> & Comparable<T>, ID> {

    private final Map<ID, T> mItems = new HashMap<>();

    /**
     * @return the item's value of the field, {@code null} for a field the items do not have
     */
    protected abstract Object getIndexValue(CacheIndexField field, T item);

    public synchronized void put(T item) {
        mItems.put(item.getGeneratedId(), item);
    }

    public synchronized T get(ID generatedId) {
        return mItems.get(generatedId);
    }

    public synchronized T remove(ID generatedId) {
        return mItems.remove(generatedId);
    }

    public synchronized void clear() {
        mItems.clear();
    }

    /**
     * @return every item, in the items' own order
     */
    public synchronized List<T> getAll() {
        List<T> all = new ArrayList<>(mItems.values());
        Collections.sort(all);
        return all;
    }

    /**
     * @return the matching items in the query's order, from its offset and at most its limit
     */
    @SuppressWarnings("unchecked")
    public synchronized List<T> query(IndexQuery query) {
        List<T> found = new ArrayList<>();
        for (T item : mItems.values()) {
            if (matches(query, item)) {
                found.add(item);
            }
        }
        Comparator<? super T> comparator = (Comparator<? super T>) query.getComparator();
        if (comparator == null) {
            Collections.sort(found);
        } else {
            Collections.sort(found, comparator);
        }
        int from = Math.min(query.getOffset(), found.size());
        int to = query.getLimit() < 0 ? found.size() : Math.min(found.size(), from + query.getLimit());
        return new ArrayList<>(found.subList(from, to));
    }

    private boolean matches(IndexQuery query, T item) {
        for (IndexField<?, ?> condition : query.getAndParams()) {
            if (!matches(condition, item)) {
                return false;
            }
        }
        for (IndexField<?, ?> condition : query.getAndNotParams()) {
            if (matches(condition, item)) {
                return false;
            }
        }
        if (query.getOrParams().isEmpty() && query.getOrNotParams().isEmpty()) {
            return true;
        }
        for (IndexField<?, ?> condition : query.getOrParams()) {
            if (matches(condition, item)) {
                return true;
            }
        }
        for (IndexField<?, ?> condition : query.getOrNotParams()) {
            if (!matches(condition, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(IndexField<?, ?> condition, T item) {
        CacheIndexField field = (CacheIndexField) condition.getField();
        return condition.matches(getIndexValue(field, item), field.isText());
    }
}
