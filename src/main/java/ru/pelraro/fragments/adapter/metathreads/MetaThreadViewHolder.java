package ru.pelraro.fragments.adapter.metathreads;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Holds the row views of a meta thread. Each bind resets every field it touches, so rows can be
 * reused.
 */
class MetaThreadViewHolder {

    @NonNull
    private TextView nameView;
    @NonNull
    private View unreadMarker;
    @NonNull
    private TextView newMailsView;
    @NonNull
    private TextView domainsView;

    MetaThreadViewHolder(@NonNull ViewGroup parent) {
        nameView = (TextView) parent.findViewById(R.id.meta_thread_name);
        unreadMarker = parent.findViewById(R.id.unread);
        newMailsView = (TextView) parent.findViewById(R.id.meta_new_mails);
        domainsView = (TextView) parent.findViewById(R.id.meta_domains);
    }

    void bind(@NonNull Context context, @NonNull MetaThread metaThread) {
        nameView.setText(metaThread.getFolderName());
        // Unread state drives both the marker and a bold name. Both branches set the typeface so a
        // reused row never keeps bold.
        if (metaThread.isUnread()) {
            unreadMarker.setVisibility(View.VISIBLE);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            unreadMarker.setVisibility(View.GONE);
            nameView.setTypeface(Typeface.DEFAULT);
        }

        // The counter shows only when the configuration enables it and the count is above zero.
        // Otherwise the view is made INVISIBLE, not GONE, which keeps its space in the layout.
        if (ConfigurationProvider2.from(context).getConfiguration().isMetaThreadsNewCounterEnabled()
                && metaThread.getNewEmailsCount() > 0) {
            // The plural form is chosen from the same count, so 1 and 5 can get different word
            // forms.
            String newMailsCount = metaThread.getNewEmailsCount() + " " +
                    context.getResources().getQuantityString(R.plurals.meta_thread_new, metaThread.getNewEmailsCount());
            newMailsView.setText(newMailsCount);
            newMailsView.setVisibility(View.VISIBLE);
        } else {
            newMailsView.setVisibility(View.INVISIBLE);
        }

        domainsView.setText(TextUtils.join(", ", metaThread.getLastDomains()));
    }

    /**
     * The color is applied to the counter's background drawable itself, not to a copy made here.
     */
    void applyBackgroundTo(@NonNull ThreadColorMapper colorMapper) {
        Drawable background = newMailsView.getBackground();
        colorMapper.applyColor(background);
    }

    /**
     * Restores the color on that same background drawable, undoing applyBackgroundTo.
     */
    void resetBackground() {
        ThreadColorMapper.resetColor(newMailsView.getBackground());
    }
}
