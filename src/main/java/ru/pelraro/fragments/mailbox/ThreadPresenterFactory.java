package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import ru.pelraro.fragments.adapter.EndlessViewPagerAdapter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.ReadActivity;

/**
 * Builds the headers presenter of a read screen opened from a thread: the pages are the mails of
 * that one thread, loaded by the thread id.
 */
public final class ThreadPresenterFactory {

    private ThreadPresenterFactory() {
    }

    public static HeadersAccessorFragment create(String threadId) {
        ThreadPresenter presenter = new ThreadPresenter();
        Bundle args = new Bundle();
        args.putString("thread_id", threadId);
        presenter.setArguments(args);
        return presenter;
    }

    /**
     * Keeps the thread's headers accessor for the read screen. The thread's stored mails go into
     * the screen's pager; the first load also syncs the thread with the server once, a refresh
     * syncs again, and each sync shows the stored mails again. Paging near the end of the loaded
     * mails loads the next page.
     */
    public static class ThreadPresenter extends HeadersAccessorFragment {

        static final int PAGE_SIZE = 60;
        /**
         * The next page is asked for this many mails before the end of the loaded ones.
         */
        static final int PRELOAD_DISTANCE = 10;

        private final MailboxListener accessor = new ThreadHeadersAccessor();
        private int limit = PAGE_SIZE;
        private boolean started;

        @Override
        public MailboxListener getMailboxListener() {
            return accessor;
        }

        private String getThreadId() {
            return getArguments().getString("thread_id");
        }

        private void dispatch(FragmentAccessEvent<ThreadPresenter> event) {
            FragmentActivity activity = getActivity();
            if (activity instanceof AccessActivity) {
                ((AccessActivity) activity).dispatchAccessEvent(event);
            }
        }

        /**
         * The stored mails of the loaded pages, shown in the pager.
         */
        void reloadHeaders() {
            dispatch(new ShowThreadMessagesEvent(this, getThreadId(), limit));
        }

        void onHeadersLoaded(List<MailMessage> messages) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ReadActivity) {
                EndlessViewPagerAdapter adapter = ((ReadActivity) activity).getAdapter();
                if (adapter != null) {
                    adapter.getHeadersAdapter().getAdapter().setMailMessages(messages);
                }
            }
        }

        private class ThreadHeadersAccessor implements MailboxListener {

            @Override
            public void onLoadStarted() {
                reloadHeaders();
                start();
            }

            @Override
            public void onLoadFinished() {
            }

            /**
             * The sync of the loaded pages with the server.
             */
            @Override
            public void refresh() {
                dispatch(new SyncThreadMessagesEvent(ThreadPresenter.this, getThreadId(), -1, limit));
            }

            /**
             * The first time the mails are shown, the thread is synced too.
             */
            @Override
            public void start() {
                if (!started) {
                    started = true;
                    refresh();
                }
            }

            @Override
            public void onPageChanged(int position) {
                if (position >= limit - PRELOAD_DISTANCE) {
                    int from = limit;
                    limit += PAGE_SIZE;
                    dispatch(new SyncThreadMessagesEvent(ThreadPresenter.this, getThreadId(), from, PAGE_SIZE));
                }
            }

            @Override
            public void onSelectAll() {
            }

            @Override
            public void onClearSelection() {
            }

            @Override
            public void onCreate(Bundle bundle) {
                if (bundle != null) {
                    limit = Math.max(PAGE_SIZE, bundle.getInt("thread_presenter_limit", PAGE_SIZE));
                    started = bundle.getBoolean("thread_presenter_started");
                }
            }

            @Override
            public void onSave(Bundle bundle) {
                bundle.putInt("thread_presenter_limit", limit);
                bundle.putBoolean("thread_presenter_started", started);
            }
        }
    }

    /**
     * Reads the thread's stored mails, up to the limit, and shows them in the pager.
     */
    private static class ShowThreadMessagesEvent extends FragmentAccessEvent<ThreadPresenter> {

        private static final long serialVersionUID = -2389173650129346215L;
        private final String mThreadId;
        private final int mLimit;

        ShowThreadMessagesEvent(ThreadPresenter presenter, String threadId, int limit) {
            super(presenter);
            mThreadId = threadId;
            mLimit = limit;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            List<MailMessage> messages = getDataManagerOrThrow().getThreadMessagesLoader()
                    .getFromCache(mThreadId)
                    .withAccessCallBack(holder)
                    .withoutFolderResolveCheck(0L)
                    .limit(mLimit)
                    .load();
            getFragmentOrThrow().onHeadersLoaded(messages);
            onEventComplete();
        }
    }

    /**
     * Syncs the thread's mails with the server: from the start (a negative start) or the page
     * from the given mail on; when done, the stored mails are shown again.
     */
    private static class SyncThreadMessagesEvent extends FragmentAccessEvent<ThreadPresenter> {

        private static final long serialVersionUID = 6170385923740681852L;
        private final String mThreadId;
        private final int mStart;
        private final int mLimit;

        SyncThreadMessagesEvent(ThreadPresenter presenter, String threadId, int start, int limit) {
            super(presenter);
            mThreadId = threadId;
            mStart = start;
            mLimit = limit;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            if (mStart < 0) {
                getDataManagerOrThrow().getThreadMessagesLoader()
                        .refresh(mThreadId)
                        .withAccessCallBack(holder)
                        .withCompleteListener(this)
                        .withoutFolderResolveCheck(0L)
                        .requestInitiator(RequestInitiator.STANDARD)
                        .limit(mLimit)
                        .load();
            } else {
                getDataManagerOrThrow().getThreadMessagesLoader()
                        .getMore(mThreadId, mStart)
                        .withAccessCallBack(holder)
                        .withCompleteListener(this)
                        .withoutFolderResolveCheck(0L)
                        .requestInitiator(RequestInitiator.STANDARD)
                        .limit(mLimit)
                        .load();
            }
        }

        @Override
        public void onComplete(@NonNull ThreadPresenter presenter, Command command) {
            super.onComplete(presenter, command);
            if (presenter.isAdded()) {
                presenter.reloadHeaders();
            }
        }
    }
}
