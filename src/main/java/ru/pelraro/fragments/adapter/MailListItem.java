package ru.pelraro.fragments.adapter;

import android.view.View;

/**
 * A row of the mail list as the list screens see it.
 */
public class MailListItem {

    private MailListItem() {
    }

    /**
     * The views of a mail list row, whatever kind of mail item it shows.
     */
    public static class MailListItemHolder extends ItemViews {

        public MailListItemHolder(View row) {
            super(row);
        }
    }
}
