/*
 * Plugs messages and folders into the generic check-new flow of its superclass. The hooks supply
 * the transport's load command and the merge of a loaded page into the database. They also set the
 * rule for a full page, delete stored messages past the last loaded one, merge folders, and build
 * a follow-up request that loads the first page of each folder whose counters changed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFoldersGetChanged;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads a page of the messages of a folder through the account's transport and stores them;
 * other folders whose counters changed meanwhile get their first page loaded too.
 */
public class SyncMessagesRequest extends CheckNewInAllFoldersCommand<MailMessage, MailBoxFolder> {

    public SyncMessagesRequest(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    LoadEntity<MailBoxFolder, Long> createLoadEntity(AccountIdParams<Long> params) {
        return new LoadFolder(getContext(), params);
    }

    @Override
    Command<?, ?> buildMainCommand(LoadMailsParams<Long> params, RequestInitiator initiator) {
        return getMailboxContext().getTransport().createLoadMessagesRequestCommand(getContext(), params, initiator);
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> buildMergeCommand(List<MailMessage> messages, int offset) {
        return new MergeMailItems<>(getContext(), new MergeMailItems.MailItemsParams<>(messages, getLoadParams(), offset));
    }

    @Override
    boolean isLimitReached(List<MailMessage> newItems, MailBoxFolder folder, int offset) {
        // A page counts as full once it holds at least the requested limit: with limit 20, 20 new
        // items are full and 19 are not. Folder and offset play no part here.
        return newItems.size() >= getLoadParams().getLimit();
    }

    @Override
    protected String lastMessageIdOf(MailMessage message) {
        return message.getId();
    }

    @Override
    DatabaseCommand<?, ?, ?> createDeleteCommand(MailMessage lastMessage) {
        // Obsolete messages are found relative to the id of the last loaded message, within the
        // folder column of the load parameters.
        return new DeleteObsoleteMessages(getContext(),
                new DeleteObsoleteMessages.Params<>(getLoadParams(), lastMessageIdOf(lastMessage), MailMessage.COL_NAME_FOLDER));
    }

    @Override
    long getThreadsCount() {
        // This flow counts messages, so the superclass receives the folder's message count as its
        // thread count.
        return getContainer().getMessagesCount();
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createFoldersMergeChunk(List<MailBoxFolder> folders) {
        return new MergeFoldersGetChanged(getContext(), new MergeChunkToDb.MergeChunkParams<>(folders, getLoadParams().getAccount()));
    }

    @Override
    protected Command<?, ?> createFoldersCountersCommand(List<Long> changedIds) {
        List<Command<?, ?>> loads = new ArrayList<>();
        // Each changed folder gets its own background sync from offset 0 with the current page
        // limit. All of these are wrapped into one mailbox request, and an empty list passes an
        // empty array.
        for (Long folderId : changedIds) {
            loads.add(new SyncMessagesRequest(getContext(),
                    new LoadMailsParams<>(getMailboxContext(), folderId, 0, getLoadParams().getLimit()), RequestInitiator.BACKGROUND));
        }
        return BaseMailboxCommand.createRequest(getContext(), getMailboxContext(), loads.toArray(new Command<?, ?>[0]));
    }
}
