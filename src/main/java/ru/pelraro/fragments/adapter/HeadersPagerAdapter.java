package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.MailboxListener;

/**
 * The headers the read screen pages through: the rows of the list adapter (with its banners
 * wrapper), plus one pending row at the end while more headers may follow. It is not shown in a
 * list itself; the pager asks it for counts and items and is told of its changes.
 *
 * @param <T> the list adapter holding the messages
 */
public class HeadersPagerAdapter<T extends BaseMailMessagesAdapter<?, ?>> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The page size the headers are loaded in: a page that came in full means more may follow.
     */
    static final int PAGE_SIZE = 60;

    private final BannersAdapterWrapper innerAdapter;
    private final MailboxListener mailboxListener;
    private final T adapter;
    private boolean keepOnAppending;
    private int lastCount;

    public HeadersPagerAdapter(Context context, BannersAdapterWrapper innerAdapter, MailboxListener mailboxListener, T adapter) {
        this.innerAdapter = innerAdapter;
        this.mailboxListener = mailboxListener;
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onMessagesChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onMessagesChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onMessagesChanged();
            }
        });
    }

    private void onMessagesChanged() {
        int count = adapter.getItemCount();
        if (count > lastCount) {
            keepOnAppending = count - lastCount >= PAGE_SIZE;
        }
        lastCount = count;
        notifyDataSetChanged();
    }

    public BannersAdapterWrapper getInnerAdapter() {
        return innerAdapter;
    }

    public T getAdapter() {
        return adapter;
    }

    public boolean isKeepOnAppending() {
        return keepOnAppending;
    }

    /**
     * The pager shows the header at this position: the list loads further pages as it nears the
     * end.
     */
    void onPositionShown(int position) {
        mailboxListener.onPageChanged(position);
    }

    /**
     * Forgets the loaded headers: the next ones come as a first page.
     */
    public void reset() {
        lastCount = 0;
        keepOnAppending = false;
        innerAdapter.reset();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) (RecyclerView.Adapter<?>) adapter).onBindViewHolder(holder, position);
    }
}
