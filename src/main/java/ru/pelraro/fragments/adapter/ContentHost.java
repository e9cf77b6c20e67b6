package ru.pelraro.fragments.adapter;

/**
 * Puts the items of an inserted adapter at the given offset from the top of the list with the
 * given number of rows between them; (0, 0) puts them first, one after the other. They are laid
 * out again whenever the inserted adapter or the list changes: a plate shown or hidden after the
 * list was built, or a list emptied and filled again, moves its items in or out.
 */
public class ContentHost extends ItemSpacingRule {

    public ContentHost(int topOffset, int spacing) {
        super(topOffset, spacing);
    }

    @Override
    public boolean needsRefresh() {
        return true;
    }
}
