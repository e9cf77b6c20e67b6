package ru.pelraro.utils;

/**
 * Random ids of letters and digits; see {@link RandomStrings}.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate(int length) {
        return RandomStrings.generate(length);
    }
}
