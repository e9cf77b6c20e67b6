/*
 * Keeps the items whose runtime class is exactly the given one, dropping nulls and subclasses. Two
 * filters are equal when they keep the same class.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the content of exactly the given class, in the order found.
 */
public class ClassContentFilter<R> implements ContentFilter<R> {

    private final Class<R> mClass;

    public ClassContentFilter(Class<R> clazz) {
        mClass = clazz;
    }

    @Override
    public Collection<R> filterCollection(Collection<R> content) {
        // A new list is returned, and the input collection is left as it is.
        List<R> result = new ArrayList<>();
        for (R item : content) {
            // Uses a getClass comparison rather than instanceof, so an instance of a subclass of
            // mClass is dropped.
            if (item != null && item.getClass() == mClass) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ClassContentFilter && mClass == ((ClassContentFilter<?>) o).mClass;
    }

    @Override
    public int hashCode() {
        return mClass.hashCode();
    }
}
