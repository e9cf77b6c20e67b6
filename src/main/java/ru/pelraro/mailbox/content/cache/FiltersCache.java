package ru.pelraro.mailbox.content.cache;

import java.util.Comparator;

import ru.pelraro.mailbox.content.Filter;

/**
 * The stored filters read so far, in the order they were stored.
 */
public class FiltersCache extends AccountScopedCache<Filter> {

    public FiltersCache() {
        super(new Comparator<Filter>() {
            @Override
            public int compare(Filter lhs, Filter rhs) {
                return lhs.getGeneratedId().compareTo(rhs.getGeneratedId());
            }
        });
    }

    @Override
    protected String getAccountName(Filter filter) {
        return filter.getAccountName();
    }
}
