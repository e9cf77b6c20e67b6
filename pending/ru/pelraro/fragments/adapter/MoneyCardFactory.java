package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

/**
 * Makes the action of a money card: its remove button, which tells the listener the card's
 * position.
 */
public final class MoneyCardFactory {

    private MoneyCardFactory() {
    }

    public static View createActionView(final AttachmentViewBinder.MoneyViewHolder holder,
                                        final MoneyCardAdapter.MoneyCardListener listener) {
        View actionView = holder.itemView.findViewById(R.id.money_card_action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onRemoveClick(position);
                }
            }
        });
        return actionView;
    }
}
