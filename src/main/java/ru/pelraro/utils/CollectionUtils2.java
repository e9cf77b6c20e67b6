package ru.pelraro.utils;

import org.apache.commons.collections4.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List helpers.
 */
public final class CollectionUtils2 {

    private CollectionUtils2() {
    }

    /**
     * A new list with the items of the first collection, then those of the second.
     */
    public static <T> List<T> merge(Collection<? extends T> first, Collection<? extends T> second) {
        List<T> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /**
     * A new list with the items the predicate accepts, in order.
     */
    public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.evaluate(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Each run of the given size of consecutive items, one starting at every item (so a history
     * A, B, C gives the steps A-B and B-C), each run a new list of the given class.
     */
    public static <T> List<List<T>> split(List<T> items, int size, Class<? extends List> chunkClass) {
        List<List<T>> chunks = new ArrayList<>();
        for (int start = 0; start + size <= items.size(); start++) {
            List<T> chunk = newList(chunkClass);
            chunk.addAll(items.subList(start, start + size));
            chunks.add(chunk);
        }
        return chunks;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> newList(Class<? extends List> listClass) {
        try {
            return listClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + listClass, e);
        }
    }
}
