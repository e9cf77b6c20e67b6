package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * A local search suggestion: the text offered to the user while typing a query.
 */
public class SuggestItem implements Serializable {

    private static final long serialVersionUID = -3185620571309547410L;

    private final String text;

    public SuggestItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
