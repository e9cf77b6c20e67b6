/*
 * Wires the two clicks of a money card holder: the action view reports a removal and the whole
 * card reports an open. Both read the holder's adapter position at click time, not at bind time,
 * so the position stays correct after the rows above it move.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;

import com.my.mail.R;

/**
 * Wires the clicks of a money card: its action view removes it, the card itself is opened.
 */
public final class MoneyCardFactory {

    private MoneyCardFactory() {
    }

    public static View createActionView(final AttachmentViewBinder.MoneyViewHolder holder,
                                        final MoneyCardAdapter.MoneyCardListener listener) {
        View action = holder.itemView.findViewById(R.id.money_action);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is RecyclerView's no-position value, e.g. for a holder being removed, and a
                // click then is dropped.
                if (holder.getAdapterPosition() != -1) {
                    listener.onRemoveClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != -1) {
                    listener.onMoneyCardClick(holder.getAdapterPosition());
                }
            }
        });
        return action;
    }
}
