package ru.pelraro.fragments.adapter;

import android.view.ViewGroup;

/**
 * The views of a row that shows one mail message.
 */
public class MailMessageViewHolder extends MailListItem.MailListItemHolder {

    public MailMessageViewHolder(ViewGroup row) {
        super(row);
    }
}
