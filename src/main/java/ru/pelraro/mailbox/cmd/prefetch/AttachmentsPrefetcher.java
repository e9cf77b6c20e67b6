/*
 * Prefetches the attachments of one message as a chain of commands, where each finished step
 * queues the next one. The constructor queues a database read of the message content. That result
 * supplies the sender and the stored id, and queues a read of the attachment rows. The attachment
 * list is then drained one item at a time, and each download result queues the next. Fields shared
 * between the steps hold the sender, the message id and the attachments still to fetch.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "MailAttachmentsPrefetch")
public class AttachmentsPrefetcher extends BasePrefetcher {

    private static final Log log = Log.getLog(AttachmentsPrefetcher.class);

    private final Context appContext;
    /**
     * Set from the loaded message content and passed to both the already-prefetched check and the
     * download command.
     */
    private String fromAddress;
    private String messageId;
    /**
     * Holds the attachments still to fetch; the head is removed before each download, so the list
     * shrinks to empty as the chain advances.
     */
    private List<Attach> attachments;

    /**
     * Prefetches the attachments of one message.
     */
    public AttachmentsPrefetcher(Context appContext, MailboxContext mailboxContext, String messageId) {
        super(appContext, mailboxContext);
        this.appContext = appContext;
        this.attachments = Collections.synchronizedList(new ArrayList<Attach>());
        this.messageId = messageId;
        // Runs last so that appContext and messageId are already set when the first command is
        // built.
        startPrefetch();
    }

    public AttachmentsPrefetcher(CommonDataManager dataManager, final String messageId, final MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext, messageId);
    }

    private void startPrefetch() {
        final AppComponent component = AppComponent.from(getContext());
        // Without available storage no command is queued, so the prefetcher has nothing to
        // execute.
        if (!component.isStorageAvailable()) {
            log.w("Attachments will not be prefetched because storage is unavailable");
        } else {
            addCommand(new SelectMailContent(appContext, new SelectMailContent.ContentParams(messageId, getAccountLogin())));
        }
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        final T result = super.onExecuteCommand(cmd, context);
        if (cmd instanceof SelectMailContent && result != null) {
            MailMessageContent content = ((AsyncDbHandler.CommonResponse<MailMessageContent, ?>) result).getItem();
            if (content != null) {
                fromAddress = content.getFrom();
                // The id from the stored content replaces the one passed in, and every later step
                // uses it.
                messageId = content.getId();
                addCommand(new SelectAttachments(appContext, new AccountIdParams<>(messageId, getAccountLogin())));
            }
        } else if (cmd instanceof SelectAttachments && result != null) {
            AsyncDbHandler.CommonResponse<Attach, ?> response = (AsyncDbHandler.CommonResponse<Attach, ?>) result;
            if (!response.isFailed() && response.getList() != null) {
                // Copies the returned list so that the removals in prefetchNextAttachment never
                // touch the response's own list.
                attachments = Collections.synchronizedList(new ArrayList<>(response.getList()));
                prefetchNextAttachment();
            }
        } else if (cmd instanceof AttachmentsDownloadCommand && result != null
                && !(result instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND)) {
            // Only a non-null download result that is not ERROR_ATTACH_NOT_FOUND advances to the
            // next attachment; that status ends the chain.
            prefetchNextAttachment();
        }
        return result;
    }

    private String getAccountLogin() {
        return getMailboxContext().getProfile().getLogin();
    }

    private void prefetchNextAttachment() {
        // An empty list yields null, which queues nothing and ends the chain; otherwise the first
        // remaining attachment is taken, so downloads follow the order of the database response.
        Attach attach = attachments.isEmpty() ? null : attachments.remove(0);
        if (attach != null && !AttachmentHelper.isAttachPrefetched(appContext, getMailboxContext().getProfile().getLogin(), messageId, fromAddress, attach)) {
            log.d("Attachment prefetcher");
            addCommand(new AttachmentsDownloadCommand(appContext, getMailboxContext(), Collections.singletonList(attach), fromAddress, messageId, null, null));
        }
    }
}
