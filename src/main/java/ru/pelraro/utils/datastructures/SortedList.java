package ru.pelraro.utils.datastructures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list kept in the items' natural order.
 */
public class SortedList<T extends Comparable<? super T>> {

    private final List<T> mItems = new ArrayList<>();

    /**
     * Adds the item after any equal ones.
     *
     * @return the index it was put at
     */
    public int insert(T item) {
        int index = 0;
        while (index < mItems.size() && mItems.get(index).compareTo(item) <= 0) {
            index++;
        }
        mItems.add(index, item);
        return index;
    }

    /**
     * The index of an equal item, or a negative value ({@code -(insertion point) - 1}) when there
     * is none.
     */
    public int binarySearch(T item) {
        return Collections.binarySearch(mItems, item);
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public T remove(int index) {
        return mItems.remove(index);
    }

    public int size() {
        return mItems.size();
    }

    public boolean contains(T item) {
        return mItems.contains(item);
    }
}
