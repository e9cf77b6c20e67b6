package ru.pelraro.mailapp.markdown.variable;

/**
 * A variable's value that cannot be formatted or compared the way it was asked to.
 */
public class VariableFormatException extends Exception {

    public VariableFormatException(String message) {
        super(message);
    }
}
