package ru.pelraro.mailbox.content.cache;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.TreeSet;

/**
 * A read-only list of the given items in their natural order, each value once.
 */
public class SortedUniqueList<T extends Comparable<? super T>> extends AbstractList<T> implements RandomAccess {

    private final List<T> mItems;

    public SortedUniqueList(Collection<? extends T> items) {
        mItems = new ArrayList<T>(new TreeSet<T>(items));
    }

    @Override
    public T get(int index) {
        return mItems.get(index);
    }

    @Override
    public int size() {
        return mItems.size();
    }
}
