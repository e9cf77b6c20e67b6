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
     * first one's type. A null array counts as empty; both null gives null (an address list the
     * compose screen does not have).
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
