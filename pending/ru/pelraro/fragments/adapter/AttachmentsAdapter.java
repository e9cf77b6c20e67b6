package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;

/**
 * The attachment strip of the compose screen: a card with the preview (or the type) and size of
 * each attached file, and a card with the amount of each attached money transfer. Each card has a
 * remove action; previews are loaded with the image loader of the account the message is written
 * from.
 */
public class AttachmentsAdapter extends MoneyCardAdapter {

    private static final int TYPE_FILE = 0;
    private static final int TYPE_MONEY = 1;

    private final LayoutInflater inflater;
    private final AttachmentViewBinder binder;
    private final MoneyCardListener listener;

    public AttachmentsAdapter(Context context, List<AdapterItem> items, String login, MoneyCardListener listener) {
        super(items);
        this.inflater = LayoutInflater.from(context);
        this.binder = new AttachmentViewBinder(context, ImageLoader.from(context).getImageLoader(login));
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position) instanceof AttachMoneyViewModel ? TYPE_MONEY : TYPE_FILE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MONEY) {
            View view = inflater.inflate(R.layout.compose_attachment_money_item, parent, false);
            return new AttachmentViewBinder.MoneyViewHolder(view, listener);
        }
        View view = inflater.inflate(R.layout.compose_attachment_file_item, parent, false);
        final AttachmentViewBinder.FileViewHolder holder = new AttachmentViewBinder.FileViewHolder(view);
        view.findViewById(R.id.attachment_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onRemoveClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterItem item = getItemAt(position);
        if (holder instanceof AttachmentViewBinder.MoneyViewHolder) {
            binder.bindMoneyWithFade((AttachmentViewBinder.MoneyViewHolder) holder, (AttachMoneyViewModel) item);
        } else {
            binder.bindHolder((AttachmentViewBinder.FileViewHolder) holder, (AttachInformation) item);
        }
    }
}
