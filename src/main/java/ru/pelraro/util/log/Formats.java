package ru.pelraro.util.log;

/**
 * Forms in which a sensitive value may appear in logs.
 */
public final class Formats {

    private Formats() {
    }

    /**
     * Turns a sensitive value into the text written in its place.
     */
    public interface ParamFormat {
        String getFormattedMsg(String param);
    }
}
