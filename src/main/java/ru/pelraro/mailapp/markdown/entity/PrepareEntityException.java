package ru.pelraro.mailapp.markdown.entity;

/**
 * A piece of a markdown text that cannot be turned into its output text.
 */
public class PrepareEntityException extends Exception {

    public PrepareEntityException(String message) {
        super(message);
    }
}
