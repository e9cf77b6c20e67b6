package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Animates the mail list. A row that is only updated (read, flagged) keeps its view holder, so
 * an open quick actions panel or a running check mark animation is not replaced by a copy.
 */
public class MailItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
        return true;
    }
}
