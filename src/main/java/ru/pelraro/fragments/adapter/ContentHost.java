package ru.pelraro.fragments.adapter;

/**
 * Puts the items of an inserted adapter at the given offset from the top of the list with the
 * given number of rows between them; (0, 0) puts them first, one after the other. The positions
 * never change, so they need no refresh.
 */
public class ContentHost extends ItemSpacingRule {

    public ContentHost(int topOffset, int spacing) {
        super(topOffset, spacing);
    }

    @Override
    public boolean needsRefresh() {
        return false;
    }
}
