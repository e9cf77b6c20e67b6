package ru.pelraro.mailapp.markdown.variable;

/**
 * A variable's value, or the value it is compared with, is not of the form its use needs.
 */
public class VariableFormatException extends Exception {

    private static final long serialVersionUID = -6180311941785290622L;

    public VariableFormatException(String message) {
        super(message);
    }
}
