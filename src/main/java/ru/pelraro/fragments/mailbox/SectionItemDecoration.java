package ru.pelraro.fragments.mailbox;

import android.graphics.drawable.Drawable;

/**
 * What a list with letter sections tells the decorations that draw them.
 */
public final class SectionItemDecoration {

    private SectionItemDecoration() {
    }

    public interface SectionProvider {
        /**
         * The line drawn between two sections.
         */
        Drawable getDivider();

        int getSectionType();

        /**
         * The letter drawn beside the first row of a section.
         */
        Drawable getLetterDrawable(int position);

        /**
         * The letter of the section the row belongs to; rows of one section share it.
         */
        int getSectionLetter(int position);
    }
}
