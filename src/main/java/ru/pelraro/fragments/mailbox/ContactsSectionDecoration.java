/*
 * Draws behind the address book's rows by asking a SectionProvider, for each visible row, for its
 * section letter and drawables. A row starts a section when it has a letter and that letter
 * differs from the row before.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the address book's letter sections: the letter beside the first row of each section and
 * a line above every section that follows another.
 */
public class ContactsSectionDecoration extends RecyclerView.ItemDecoration {

    private final ContactsDecoration.SectionProvider provider;

    public ContactsSectionDecoration(ContactsDecoration.SectionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        // Only rows currently laid out are visited, so a section whose first row is scrolled off
        // shows no letter.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // NO_POSITION marks rows whose adapter position is not known, such as rows with
            // pending updates.
            if (position == RecyclerView.NO_POSITION || !isSectionStart(position)) {
                continue;
            }
            Drawable letter = provider.getLetterDrawable(position);
            if (letter != null) {
                int left = parent.getPaddingLeft();
                // The letter is drawn at its intrinsic size against the left padding, level with
                // the row's top.
                letter.setBounds(left, child.getTop(), left + letter.getIntrinsicWidth(), child.getTop() + letter.getIntrinsicHeight());
                letter.draw(canvas);
            }
            Drawable line = provider.getPlaceholderDrawable();
            // This skips the first section after the leading rows: with 2 leading rows a section
            // starting at 2 gets no line (2 > 2 is false), and one starting at 5 gets one.
            if (line != null && position > provider.getTotalCount()) {
                // The line sits just above the row and spans the width between the paddings.
                line.setBounds(parent.getPaddingLeft(), child.getTop() - line.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), child.getTop());
                line.draw(canvas);
            }
        }
    }

    private boolean isSectionStart(int position) {
        int letter = provider.getSectionLetter(position);
        // Position 0 has no row before it, so a lettered first row always starts a section; rows
        // with -1 never do.
        return letter != -1 && (position == 0 || provider.getSectionLetter(position - 1) != letter);
    }
}
