package ru.pelraro.mailapp;

import com.my.mail.R;

/**
 * Styleable attribute arrays of the compose screen's views. Each array lists the attributes in
 * the positions the views read them at.
 */
public final class StyleableAttrs {

    /**
     * 0 autocomplete layout, 1 bubble layout, 2 drop-down anchor id, 3 view id, 4 label text.
     */
    public static final int[] compoundLetterViewAttrs = R.styleable.CompoundLetterView;
    /**
     * 0 bubble background.
     */
    public static final int[] bubbleViewAttrs = R.styleable.BubbleView;
    /**
     * 0 index of the child whose baseline is the view's baseline.
     */
    public static final int[] baselineChildAttrs = R.styleable.BaselineChild;

    private StyleableAttrs() {
    }
}
