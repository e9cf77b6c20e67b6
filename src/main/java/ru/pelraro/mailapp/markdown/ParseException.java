package ru.pelraro.mailapp.markdown;

/**
 * A markdown text that does not follow the syntax, with the position where it stopped.
 */
public class ParseException extends Exception {

    public ParseException(String message, int position) {
        super(message + " at " + position);
    }
}
