package ru.pelraro.utils.text;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The digits of the text in order, e.g. "15d" gives "15".
     */
    public static String extractDigits(String text) {
        return text.replaceAll("\\D", "");
    }
}
