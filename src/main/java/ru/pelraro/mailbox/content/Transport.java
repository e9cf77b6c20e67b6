/*
 * Declares the factory methods that build Command objects for mail operations such as loading
 * content, attachments, threads and folders, sending, moving, searching and marking spam. Nearly
 * every method takes a Context, and most take a MailboxContext; they return commands rather than
 * doing the work themselves, apart from logout and isValidMessageId, which answer directly with a
 * boolean.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import java.io.OutputStream;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public interface Transport {

    Command<?, ?> createLoadMessageContentCommand(Context context,
                                                  MailboxContext mailboxContext,
                                                  String messageId,
                                                  RequestInitiator requestInitiator);

    Command<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String messageId, String attachId,
                                      AttachInformation info, ProgressObserver<BaseServerCommand.AttachProgress> progressObserver);

    /**
     * Unsubscribe, spam, no-spam and move commands declare a result type extending CommandStatus,
     * so a completion listener can test the result for CommandStatus.OK and read its data.
     */
    Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] messageId);

    Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] messageId);

    Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] messageId);

    /**
     * Sending is the one operation returning a CompositeCommand, and it reports attachment upload
     * progress through the given observer.
     */
    CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver);

    Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder targetFolder, String[] ids);

    /**
     * Takes a search id, two page numbers and a page limit along with the criteria, all passed to
     * the implementation as given.
     */
    Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int searchId, int firstPage, int nextPage,
                                      int limit, MailboxSearch criteria);

    Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> loadMailsParams,
                                                  RequestInitiator contextInitiator);

    Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> loadMailsParams,
                                                   RequestInitiator requestInitiator);

    Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext,
                                           long folderId);

    /**
     * Returns the concrete LoadPreviewCommand type, not a generic Command, and takes an
     * OutputStream along with the image request.
     */
    LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, ImageRequest request, OutputStream outputStream);

    /**
     * Returns a list of commands rather than one, with a flag choosing whether they are invoked
     * synchronously.
     */
    List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean invokeSynchronously);

    Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxProfileVariable);

    boolean logout(Context context, Account account);

    boolean isValidMessageId(String id);
}
