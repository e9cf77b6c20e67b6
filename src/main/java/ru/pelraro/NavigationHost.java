package ru.pelraro;

import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

/**
 * Receives the push filters once their load from the database ends; a failed load hands over an
 * empty accessor.
 */
public interface NavigationHost {

    void setFilterAccessor(FilterAccessor accessor);
}
