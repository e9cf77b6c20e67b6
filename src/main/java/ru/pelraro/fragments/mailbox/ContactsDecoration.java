package ru.pelraro.fragments.mailbox;

import android.graphics.drawable.Drawable;

/**
 * What the address book list tells the decoration that draws its letter sections.
 */
public final class ContactsDecoration {

    private ContactsDecoration() {
    }

    public interface SectionProvider {
        /**
         * The letter drawn beside the first row of a section, or null for a row outside the
         * sections.
         */
        Drawable getLetterDrawable(int position);

        /**
         * The letter of the row's section, -1 for a row outside the sections.
         */
        int getSectionLetter(int position);

        /**
         * The line drawn above a section that follows another.
         */
        Drawable getPlaceholderDrawable();

        /**
         * How many rows come before the sections.
         */
        int getTotalCount();
    }
}
