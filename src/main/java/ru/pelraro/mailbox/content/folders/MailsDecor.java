package ru.pelraro.mailbox.content.folders;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * What a mail list shows around its rows: the pull-to-refresh indicator, kept below the list's
 * top offset, whether the list shows its rows, is empty or could not be loaded, and how many rows
 * the folder holds against how many are loaded.
 */
public class MailsDecor {

    public enum State {
        CONTENT, EMPTY, ERROR
    }

    /**
     * How far below the top offset the indicator comes to rest.
     */
    private static final int INDICATOR_DISTANCE_DP = 64;

    private final SwipeRefreshLayout mRefreshLayout;
    private State mState = State.CONTENT;
    private long mCount;
    private int mMailsCount;
    private int mTopOffset = -1;

    public MailsDecor(SwipeRefreshLayout refreshLayout) {
        mRefreshLayout = refreshLayout;
    }

    /**
     * Called on every draw of the list; only a changed offset moves the indicator.
     */
    public void setTopOffset(int topOffset) {
        if (topOffset != mTopOffset) {
            mTopOffset = topOffset;
            int distance = (int) (INDICATOR_DISTANCE_DP * mRefreshLayout.getResources().getDisplayMetrics().density);
            mRefreshLayout.setProgressViewOffset(false, topOffset, topOffset + distance);
        }
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshLayout.setRefreshing(refreshing);
    }

    public void onRefreshStarted() {
        mRefreshLayout.setRefreshing(true);
    }

    public void showContent() {
        mState = State.CONTENT;
    }

    public void showEmpty() {
        mState = State.EMPTY;
    }

    public void showError() {
        mState = State.ERROR;
    }

    public State getState() {
        return mState;
    }

    /**
     * The rows the folder holds (its counter plus the meta thread rows).
     */
    public void setCount(long count) {
        mCount = count;
    }

    public void increaseCount(long count) {
        mCount += count;
    }

    public long getCount() {
        return mCount;
    }

    /**
     * The rows loaded into the list.
     */
    public void setMailsCount(int mailsCount) {
        mMailsCount = mailsCount;
    }

    public int getMailsCount() {
        return mMailsCount;
    }

    /**
     * Whether the folder holds rows that are not loaded yet.
     */
    public boolean hasMore() {
        return mMailsCount < mCount;
    }
}
