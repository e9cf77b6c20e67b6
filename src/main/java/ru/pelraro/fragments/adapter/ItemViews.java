package ru.pelraro.fragments.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.view.CheckedRoundedImageView;
import ru.pelraro.uikit.view.HighlightedTextView;

/**
 * The views of one row of the mail list, found once when the row is made. The check box is also
 * the row's selection area (the avatar in the avatar layouts).
 */
public class ItemViews {

    final View selectionArea;
    final CheckedRoundedImageView checkbox;
    final HighlightedTextView address;
    final HighlightedTextView subject;
    final TextView date;
    final View unreadMarker;
    final View attachment;
    final View forwarded;
    final View replied;
    final ImageView priority;
    final View flag;
    final ImageView transactionCategory;

    public ItemViews(View row) {
        checkbox = (CheckedRoundedImageView) row.findViewById(R.id.checkbox);
        selectionArea = checkbox;
        address = (HighlightedTextView) row.findViewById(R.id.sender);
        subject = (HighlightedTextView) row.findViewById(R.id.subject);
        date = (TextView) row.findViewById(R.id.date);
        unreadMarker = row.findViewById(R.id.unread);
        attachment = row.findViewById(R.id.attach);
        forwarded = row.findViewById(R.id.forward);
        replied = row.findViewById(R.id.reply);
        priority = (ImageView) row.findViewById(R.id.important);
        flag = row.findViewById(R.id.flag);
        transactionCategory = (ImageView) row.findViewById(R.id.transaction_icon);
    }
}
