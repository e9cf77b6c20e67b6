package ru.pelraro.utils;

/**
 * Random ids of letters and digits; see {@link RandomStrings}.
 */
public final class RandomIdGenerator {

    private RandomIdGenerator() {
    }

    public static String generate(int length) {
        return RandomStrings.generate(length);
    }
}
