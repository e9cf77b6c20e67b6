/*
 * Each Transport request is answered with a mail server command built from the context and a
 * Params object made from the arguments. The commands are returned unexecuted, so running them is
 * left to the caller. Message and thread loading both read a snippet limit from the smart status
 * provider each time a command is built. Not-spam reuses the move sequence with the inbox id as
 * its target, while spam uses a separate abuse request.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.SmartStatusProvider;
import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkMailsCommand;
import ru.pelraro.mailbox.cmd.MarkThreadsCommand;
import ru.pelraro.mailbox.cmd.SyncMovedThreadsCommand;
import ru.pelraro.mailbox.cmd.SyncMetaThreadsMoveCommand;
import ru.pelraro.mailbox.cmd.ClearMarksCommand;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.MoveFlagFoldersCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.UnsubscribeMessageRequest;
import ru.pelraro.mailbox.cmd.server.AccountSyncCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DirectoriesListRequest;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.MailMessagesCommand;
import ru.pelraro.mailbox.cmd.server.MessageContentRequest;
import ru.pelraro.mailbox.cmd.server.MoveMessage;
import ru.pelraro.mailbox.cmd.server.MoveMessageSequence;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.cmd.server.SpamAbuse;
import ru.pelraro.mailbox.cmd.server.ThreadStatusCommand;
import ru.pelraro.mailbox.cmd.server.UnsubscribeRequest;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

/**
 * Base of the HTTP transports: every command that does not depend on the send or search API is
 * built here from the mail server commands. Subclasses supply send and search.
 */
public abstract class HttpTransport implements Transport {

    /**
     * Inbox: a message marked as not spam goes back there.
     */
    private static final long INBOX_FOLDER_ID = 0;

    /**
     * A null id and an empty string give false, and any other string, even a single space, gives
     * true.
     */
    @Override
    public boolean isValidMessageId(String id) {
        // Server ids are opaque strings; only an empty one cannot name a message.
        return !TextUtils.isEmpty(id);
    }

    @Override
    public Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return new DirectoriesListRequest(context, new DirectoriesListRequest.Params(mailboxContext));
    }

    @Override
    public Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // The message list command takes SmartStatusCommand.Params, which bundle the load
        // parameters with the current snippet limit and the initiator.
        return new MailMessagesCommand(context, new SmartStatusCommand.Params(params, getSnippetLimit(context), initiator));
    }

    @Override
    public Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // Thread loading has the same shape as message loading, with its own Params type.
        return new ThreadStatusCommand(context, new ThreadStatusCommand.Params(params, getSnippetLimit(context), initiator));
    }

    @Override
    public Command<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId,
                                                         RequestInitiator requestInitiator) {
        return new MessageContentRequest(context, new MessageContentRequest.Params(mailboxContext, messageId));
    }

    @Override
    public Command<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String from, String msgId,
                                             AttachInformation info, ProgressObserver<BaseServerCommand.AttachProgress> progressObserver) {
        // The observer is attached only when it is non-null, so callers may pass null to load
        // without progress reports.
        AttachRequestCommand command = new AttachRequestCommand(context, new AttachRequestCommand.Params(mailboxContext, msgId, from, info));
        if (progressObserver != null) {
            command.addObserver(progressObserver);
        }
        return command;
    }

    /**
     * Local changes go to the server in this order: flags, the meta threads read, spam, not spam,
     * moves, the meta threads moved, unsubscribes, then the push settings with the push filter
     * changes.
     */
    @Override
    public List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean byUser) {
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove commands. byUser reaches only the mail flag, spam, not-spam, flag folder move and
        // unsubscribe commands, and the rest are built from the context alone.
        return Arrays.<Command<?, ?>>asList(new MarkThreadsCommand(context, mailboxContext),
                new MarkMailsCommand(context, mailboxContext, byUser),
                new ClearMarksCommand(context, mailboxContext),
                new MarkSpamRequest(context, mailboxContext, byUser),
                new MarkNoSpamRequest(context, mailboxContext, byUser),
                new MoveFlagFoldersCommand(context, mailboxContext, byUser),
                new SyncMovedThreadsCommand(context, mailboxContext),
                new SyncMetaThreadsMoveCommand(context, mailboxContext),
                new UnsubscribeMessageRequest(context, mailboxContext, byUser),
                // the push filter changes waiting count as local changes: the push settings carry them
                new AccountSyncCommand(context, mailboxContext));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder targetFolder, String[] ids) {
        // The raw Command cast lets the move sequence be returned under the wildcard status type,
        // with no generic check by the compiler.
        return (Command) new MoveMessageSequence(context, new MoveMessage.Params(mailboxContext, targetFolder.getId(), ids));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        // Spam is reported through the abuse request rather than a move, unlike not-spam below.
        return new SpamAbuse(context, new SpamAbuse.Params(mailboxContext, ids));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        // This is the same move sequence as createMoveCommand, with the target fixed to
        // INBOX_FOLDER_ID, which is 0, instead of a chosen folder's id.
        return (Command) new MoveMessageSequence(context, new MoveMessage.Params(mailboxContext, INBOX_FOLDER_ID, ids));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new UnsubscribeRequest(context, new UnsubscribeRequest.Params(mailboxContext, ids));
    }

    @Override
    public Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        // The folder id is passed on unchanged, and only the server command decides what clearing
        // means.
        return new CleanFolder(context, new CleanFolder.Params(mailboxContext, folderId));
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, ImageRequest request, OutputStream outputStream) {
        // Only the request's URL is passed on, together with the stream the command receives.
        return new LoadPreviewCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, request.getUrl()));
    }

    /**
     * The HTTP session ends with the logout request that the data manager sends, so the transport
     * has nothing of its own to close.
     */
    @Override
    public boolean logout(Context context, Account account) {
        // Returning false tells the caller that this transport did no logout work of its own.
        return false;
    }

    /**
     * Read anew on each call, so a changed smart status setting applies to the next load command
     * built.
     */
    private static int getSnippetLimit(Context context) {
        return SmartStatusProvider.from(context).getSmartStatus();
    }
}
