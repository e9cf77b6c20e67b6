/*
 * Builds file and money card holders for a read-only attachment strip. File rows report clicks by
 * adapter position to the ActionListener, and money rows hand their events to the
 * MoneyCardListener. Binding casts each item by the holder type, so the view type that
 * MoneyCardAdapter reports for a position must match the kind of item stored there.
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
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The attachments of a message that is passed on as it is: files are opened by a click or a long
 * click, and money cards keep their action however far the transfer has got.
 */
public class DefaultMoneyCardAdapter extends MoneyCardAdapter {

    private final AttachmentViewBinder mBinder;
    private final ActionListener mActionListener;
    private final MoneyCardListener mMoneyCardListener;

    public DefaultMoneyCardAdapter(Context context, List<AdapterItem> items, CommonDataManager dataManager,
                                   ActionListener actionListener, MoneyCardListener moneyCardListener) {
        super(context, items);
        // With no profile the login is null, and that null goes to ImageLoader.getImageLoader as
        // it is.
        String login = dataManager.getMailboxContext().getProfile() == null ? null
                : dataManager.getMailboxContext().getProfile().getLogin();
        mBinder = new AttachmentViewBinder(context, ImageLoader.from(context).getImageLoader(login));
        mActionListener = actionListener;
        mMoneyCardListener = moneyCardListener;
    }

    @Override
    public AttachmentViewBinder.BaseAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_MONEY) {
            return new AttachmentViewBinder.MoneyViewHolder(
                    inflater.inflate(R.layout.attachments_money_item, parent, false), mMoneyCardListener);
        }
        final AttachmentViewBinder.FileViewHolder holder = new AttachmentViewBinder.FileViewHolder(
                inflater.inflate(R.layout.attachments_file_item, parent, false));
        // The remove button is hidden, since these attachments cannot be taken off the message
        // from this strip.
        holder.itemView.findViewById(R.id.attachment_remove).setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is RecyclerView.NO_POSITION, returned while the holder is removed or awaiting
                // layout; a tap then is ignored instead of reporting a stale or invalid index. The
                // position is read again for the call, not cached.
                if (holder.getAdapterPosition() != -1) {
                    mActionListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (holder.getAdapterPosition() != -1) {
                    mActionListener.onItemLongClick(holder.getAdapterPosition());
                }
                // Returning true consumes the long click even when it was ignored, so no ordinary
                // click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AttachmentViewBinder.BaseAttachmentViewHolder holder, int position) {
        AdapterItem item = getItemAt(position);
        // The branch follows the holder class, which onCreateViewHolder picked from TYPE_MONEY. An
        // item that is not an AttachMoneyViewModel at a money position, or not an
        // AttachInformation elsewhere, throws ClassCastException.
        if (holder instanceof AttachmentViewBinder.MoneyViewHolder) {
            mBinder.bindMoneyWithoutFade((AttachmentViewBinder.MoneyViewHolder) holder, (AttachMoneyViewModel) item);
        } else {
            mBinder.bindHolder((AttachmentViewBinder.FileViewHolder) holder, (AttachInformation) item);
        }
    }

    /**
     * Told of clicks on a file of the strip.
     */
    public interface ActionListener {
        /**
         * Receives the adapter position of the tapped file, not an index into any filtered list.
         */
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
