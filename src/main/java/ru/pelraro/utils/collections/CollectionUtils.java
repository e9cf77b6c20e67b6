package ru.pelraro.utils.collections;

import ru.pelraro.utils.text.ListFormatter;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The items as one line, "a, b, c".
     */
    public static String join(Iterable<?> items) {
        return ListFormatter.join(items);
    }
}
