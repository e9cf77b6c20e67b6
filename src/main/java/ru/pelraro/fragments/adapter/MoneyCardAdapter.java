package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments strip of a message: files and money transfer cards, in the order given.
 */
public abstract class MoneyCardAdapter extends RecyclerView.Adapter<AttachmentViewBinder.BaseAttachmentViewHolder> {

    static final int TYPE_FILE = 0;
    static final int TYPE_MONEY = 1;

    private final Context mContext;
    private final List<AdapterItem> mItems;

    protected MoneyCardAdapter(Context context, List<AdapterItem> items) {
        mContext = context;
        mItems = new ArrayList<>(items);
    }

    protected Context getContext() {
        return mContext;
    }

    public AdapterItem getItemAt(int position) {
        return mItems.get(position);
    }

    public void setItems(List<? extends AdapterItem> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position) instanceof ru.pelraro.mailbox.content.AttachMoneyViewModel ? TYPE_MONEY : TYPE_FILE;
    }

    /**
     * Told of clicks on a card: its action (removing it from the message) or the card itself.
     */
    public interface MoneyCardListener {

        default void onRemoveClick(int position) {
        }

        default void onMoneyCardClick(int position) {
        }
    }
}
