package ru.pelraro.utils.text;

import android.text.TextUtils;

/**
 * Items as one line of text, "a, b, c".
 */
public final class ListFormatter {

    private ListFormatter() {
    }

    public static String join(Iterable<?> items) {
        return TextUtils.join(", ", items);
    }
}
