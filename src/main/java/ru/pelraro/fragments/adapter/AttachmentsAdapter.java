/*
 * Binds the attachments of a message being written, held in MoneyCardAdapter's item list: money
 * items get a money card, everything else a file card. The view type picks the layout, and binding
 * is delegated to an AttachmentViewBinder, which loads previews with the image loader of the given
 * login. Remove taps and money card actions go to the MoneyCardListener; the adapter itself does
 * not change the list.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;

/**
 * The attachments of the message being written: each file can be removed, and a money card that
 * can no longer change is faded with its action hidden.
 */
public class AttachmentsAdapter extends MoneyCardAdapter {

    private final AttachmentViewBinder mBinder;
    private final MoneyCardListener mListener;

    public AttachmentsAdapter(Context context, List<AdapterItem> items, String login, MoneyCardListener listener) {
        super(context, items);
        mBinder = new AttachmentViewBinder(context, ImageLoader.from(context).getImageLoader(login));
        mListener = listener;
    }

    @Override
    public AttachmentViewBinder.BaseAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // TYPE_MONEY comes from the base adapter; any other view type gets a file card.
        if (viewType == TYPE_MONEY) {
            return new AttachmentViewBinder.MoneyViewHolder(
                    inflater.inflate(R.layout.attachments_money_item, parent, false), mListener);
        }
        final AttachmentViewBinder.FileViewHolder holder = new AttachmentViewBinder.FileViewHolder(
                inflater.inflate(R.layout.attachments_file_item, parent, false));
        holder.itemView.findViewById(R.id.attachment_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is -1 (NO_POSITION) while the holder has no current position,
                // for example while it is being removed; such taps are dropped.
                if (holder.getAdapterPosition() != -1) {
                    mListener.onRemoveClick(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AttachmentViewBinder.BaseAttachmentViewHolder holder, int position) {
        AdapterItem item = getItemAt(position);
        // The binding is chosen by holder class, not by item type, so an item must match the card
        // made for its view type or the cast fails.
        if (holder instanceof AttachmentViewBinder.MoneyViewHolder) {
            mBinder.bindMoneyWithFade((AttachmentViewBinder.MoneyViewHolder) holder, (AttachMoneyViewModel) item);
        } else {
            mBinder.bindHolder((AttachmentViewBinder.FileViewHolder) holder, (AttachInformation) item);
        }
    }
}
