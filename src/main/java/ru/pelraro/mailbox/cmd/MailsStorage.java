/*
 * Loads one page of a thread's messages by filling in the generic page load. The stored thread is
 * read by id, then the server is asked for that thread's messages, and the page is merged into the
 * thread's stored messages. A page shorter than the limit ends the thread, so the stored messages
 * after its last one are deleted by thread id.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadMailThread;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeThreadMessages;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ThreadMessagesCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;

/**
 * Loads one page of the messages of a thread (the container id is the thread id): the stored
 * thread first, then the page from the server, merged into the thread's stored messages.
 */
public class MailsStorage extends LoadMailItemsCommand<MailMessage, String, MailThread> {

    public MailsStorage(Context context, LoadMailsParams<String> params) {
        // A load started without an initiator counts as a standard one.
        this(context, params, RequestInitiator.STANDARD);
    }

    public MailsStorage(Context context, LoadMailsParams<String> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    LoadEntity<MailThread, String> createLoadEntity(AccountIdParams<String> params) {
        return new LoadMailThread(getContext(), params);
    }

    @Override
    Command<?, ?> buildMainCommand(LoadMailsParams<String> params, RequestInitiator initiator) {
        return new ThreadMessagesCommand(getContext(), new ThreadMessagesCommand.Params(params, 0));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> buildMergeCommand(List<MailMessage> messages, int offset) {
        return new MergeThreadMessages(getContext(), new MergeMailItems.MailItemsParams<>(messages, getLoadParams(), offset));
    }

    @Override
    boolean isLimitReached(List<MailMessage> newItems, MailThread thread, int offset) {
        // At least limit messages means the thread may go on. With a limit of 20, a page of 20
        // returns true, while a page of 12 returns false and becomes the last page. An empty page
        // is never taken as the last one.
        return newItems.size() >= getLoadParams().getLimit();
    }

    @Override
    protected String lastMessageIdOf(MailMessage message) {
        return message.getId();
    }

    @Override
    DatabaseCommand<?, ?, ?> createDeleteCommand(MailMessage lastMessage) {
        // Drops the thread's stored messages that come after the given last one, matching them on
        // the thread id column.
        return new DeleteObsoleteMessages(getContext(),
                new DeleteObsoleteMessages.Params<>(getLoadParams(), lastMessageIdOf(lastMessage), MailMessage.COL_NAME_THREAD_ID));
    }
}
