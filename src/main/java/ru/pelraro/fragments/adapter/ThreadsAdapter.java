/*
 * Specialises the typed mail list adapter for threads: every thread handed in is kept, rows use
 * ThreadHolder, and the adapter follows the folder, thread list and single thread content types.
 * When the mail view reports the open message, the matcher built here picks the row whose thread
 * id equals the header's thread id.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Adapter for the threads of a folder, one row per thread; the open mail's row is the row of its
 * thread.
 */
public class ThreadsAdapter extends TypedMailMessagesAdapter<MailThreadRepresentation, ThreadsAdapter.ThreadHolder> {

    public ThreadsAdapter(Context context, LogoutListener logoutListener, MailboxListener mailboxListener) {
        super(context, logoutListener, mailboxListener);
    }

    @Override
    protected boolean isMessageVisible(MailThreadRepresentation thread) {
        // No thread is filtered out, so the base class's visibility pass keeps the list as given.
        return true;
    }

    @Override
    protected ThreadHolder createViewHolder(ViewGroup parent) {
        return new ThreadHolder(parent);
    }

    @Override
    protected AdapterConfig createAdapterConfig(MailboxListener mailboxListener) {
        // Runs inside the base constructor, before this subclass is fully built, so it may use
        // only its argument; a change to any of the three types reaches the config's onChanged or
        // onInvalidated.
        return new AdapterConfig(mailboxListener, "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_thread_representation");
    }

    @Override
    protected BaseMailMessagesAdapter.HeaderMatcher<MailThreadRepresentation> createHeaderMatcher(MailViewFragment.HeaderInfo<?> headerInfo) {
        // The thread id is read once, when the matcher is built; TextUtils.equals treats two nulls
        // as equal, so a header without a thread id matches a thread without one.
        final String threadId = headerInfo.getThreadId();
        return new BaseMailMessagesAdapter.HeaderMatcher<MailThreadRepresentation>() {
            @Override
            public boolean isMatches(MailThreadRepresentation item) {
                return TextUtils.equals(threadId, item.getMailThreadId());
            }
        };
    }

    /**
     * The views of a row that shows one thread.
     */
    public static class ThreadHolder extends MailListItem.MailListItemHolder {

        public ThreadHolder(ViewGroup row) {
            super(row);
        }
    }
}
