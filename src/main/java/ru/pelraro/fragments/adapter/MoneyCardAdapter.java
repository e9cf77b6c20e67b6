package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachMoneyViewModel;

/**
 * The attachment strip of the compose screen: the attached files and money transfers in the order
 * they are given; a card's remove action goes to the listener with the card's position.
 */
public abstract class MoneyCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_FILE = 0;
    static final int TYPE_MONEY = 1;

    private final List<AdapterItem> items;

    protected MoneyCardAdapter(List<AdapterItem> items) {
        this.items = new ArrayList<>(items);
    }

    public void setItems(List<? extends AdapterItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public AdapterItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position) instanceof AttachMoneyViewModel ? TYPE_MONEY : TYPE_FILE;
    }

    /**
     * Told when the remove action of the card at a position is tapped, or the card itself; each
     * screen hears the clicks it cares for.
     */
    public interface MoneyCardListener {

        default void onRemoveClick(int position) {
        }

        default void onMoneyCardClick(int position) {
        }
    }
}
