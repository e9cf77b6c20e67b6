/*
 * Sets up the typed mail message adapter for ordinary messages. Every message is shown, rows use
 * the standard message view holder, and the adapter config is given three Android content types:
 * one for folder directories, one for message directories and one for single messages. The header
 * matcher finds the header's message by its id.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends TypedMailMessagesAdapter<MailMessage, MailMessageViewHolder> {

    private static final Log log = Log.getLog(RegularMailMessagesAdapter.class);

    public RegularMailMessagesAdapter(Context context, LogoutListener logoutListener, MailboxListener mailboxListener) {
        super(context, logoutListener, mailboxListener);
    }

    @Override
    protected boolean isMessageVisible(MailMessage mailMessage) {
        // No filtering here; every message passed in gets a row.
        return true;
    }

    @Override
    protected MailMessageViewHolder createViewHolder(ViewGroup parent) {
        return new MailMessageViewHolder(parent);
    }

    @Override
    protected TypedMailMessagesAdapter<MailMessage, MailMessageViewHolder>.AdapterConfig createAdapterConfig(MailboxListener mailboxListener) {
        return new AdapterConfig(mailboxListener, "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder", "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message", "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message");
    }

    @Override
    protected BaseMailMessagesAdapter.HeaderMatcher<MailMessage> createHeaderMatcher(MailViewFragment.HeaderInfo<?> headerInfo) {
        // The header row is tied to the message whose id the header info carries.
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }
}
