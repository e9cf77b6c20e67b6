package ru.pelraro.utils;

import java.util.Arrays;

/**
 * Joins arrays (address lists, class lists) end to end.
 */
public final class AddressArrays {

    private AddressArrays() {
    }

    /**
     * The elements of {@code first} followed by those of {@code second}, in a new array of the
     * first one's type; a null array has none (a field the message leaves unset, such as a
     * reply's bcc), and with both null the result is null.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? null : second.clone()) : first.clone();
        }
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static <T> T[] merge(T[] first, T[] second) {
        return concat(first, second);
    }
}
