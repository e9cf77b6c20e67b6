package ru.pelraro.fragments.adapter;

/**
 * Passes the header position the read pager shows to its headers, so the list loads the next page
 * before the pager runs out of messages.
 */
public class HeadersPositionTracker implements PositionTracker {

    private final HeadersPagerAdapter<?> headersAdapter;
    private final BaseMailMessagesAdapter<?, ?> adapter;

    public HeadersPositionTracker(HeadersPagerAdapter<?> headersAdapter, BaseMailMessagesAdapter<?, ?> adapter) {
        this.headersAdapter = headersAdapter;
        this.adapter = adapter;
    }

    @Override
    public void setPosition(int position) {
        if (position >= 0 && position < adapter.getItemCount() + 1) {
            headersAdapter.onPositionShown(position);
        }
    }
}
