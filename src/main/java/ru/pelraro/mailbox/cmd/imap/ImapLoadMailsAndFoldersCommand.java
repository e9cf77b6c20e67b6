/*
 * Waits for the IMAP store, then takes one of three paths. Folders already held go straight to
 * loading messages; an initial manual load fetches the full folder list from the server; otherwise
 * the container folder is read from the database, falling back to the server list when it is
 * absent. onExecuteCommand chains each sub-command's result to the next step. The final message
 * fetch is sorted and published together with the folders collected in the shared folders field.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.TimedPairedCollections;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Command loads folder information and mail messages. The folder is read from db unless this is the initial manual
 * load; if it is not in db, the folders are loaded from server
 */
class ImapLoadMailsAndFoldersCommand extends ImapCommandGroup {

    /**
     * Supplies the container folder id, the account, and the offset and limit of the message page.
     */
    private final LoadMailsParams<Long> params;

    /**
     * Null until a folder is known; holds one folder after a database hit and the full server list
     * after a folder load.
     */
    private List<MailBoxFolder> folders;

    private final RequestInitiator initiator;

    /**
     * Pairs the fetched messages with the folder list; getTimestamp always reports 0.
     */
    private static class MailsAndFoldersResult implements TimedPairedCollections<MailMessage, MailBoxFolder> {

        private final List<MailBoxFolder> folders;
        private final List<MailMessage> mails;

        public MailsAndFoldersResult(List<MailBoxFolder> folders, List<MailMessage> mails) {
            // Both lists are copied, so later replaceFolder calls on the command's list do not
            // change a result already published.
            this.folders = new ArrayList<MailBoxFolder>(folders);
            this.mails = new ArrayList<MailMessage>(mails);
        }


        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public boolean isValid() {
            // Only the database-lookup path yields exactly one folder. A result built from a
            // server list with several folders reports itself invalid.
            return folders.size() == 1;
        }

        @Override
        public Collection<MailMessage> getKeys() {
            return mails;
        }

        @Override
        public Collection<MailBoxFolder> getValues() {
            return folders;
        }
    }

    public ImapLoadMailsAndFoldersCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params.getMailboxContext());
        this.params = params;
        this.initiator = initiator;
    }

    @Override
    @Nullable
    @SuppressWarnings("PMD.NPathComplexity")
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        T r = super.onExecuteCommand(cmd, context);
        if (cmd instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, Long> response =
                    (AsyncDbHandler.CommonResponse<MailBoxFolder, Long>) r;
            // A found folder leads to loading messages. A successful lookup with no folder falls
            // back to the server folder list. A failed or null response ends with an error.
            if (response != null && !response.isFailed()
                    && response.getObj() instanceof MailBoxFolder) {
                MailBoxFolder folder = (MailBoxFolder) response.getObj();
                folders = Arrays.asList(folder);
                loadMessages(folder);
            } else if (response != null && !response.isFailed()
                    && response.getObj() == null) {
                loadFolders();
            } else {
                finishWithStatus(new CommandStatus.ERROR(response));
            }
        } else if (cmd instanceof ImapLoadFoldersCommand && r instanceof CommandStatus.OK) {
            CommandStatus.OK<List<MailBoxFolder>> status = (CommandStatus.OK<List<MailBoxFolder>>) r;
            folders = new ArrayList<MailBoxFolder>(status.getData());
            MailBoxFolder folder = findContainerFolder();
            if (folder != null) {
                loadMessages(folder);
            } else {
                finishWithStatus(new CommandStatus.ERROR());
            }
        } else if (cmd instanceof ImapLoadMessagesCommand && r instanceof CommandStatus.OK) {
            CommandStatus.OK<ImapLoadMessagesCommand.FetchResult> status = (CommandStatus.OK<ImapLoadMessagesCommand.FetchResult>) r;
            // Sorts the fetched list in place, so the fetch result's own list is reordered too.
            List<MailMessage> messages = sortMessages(status.getData().getMessages());
            // Swaps in the folder instance returned with the fetch, matched by id, so the
            // published list holds its updated state.
            replaceFolder(status.getData().getFolder());
            if (messages != null && folders != null) {
                // folders is set on both paths that lead to a message load, so the error branch
                // covers only a null message list.
                setResult(new CommandStatus.OK<TimedPairedCollections<MailMessage, MailBoxFolder >>(new MailsAndFoldersResult(folders, messages)));
            } else {
                finishWithStatus(new CommandStatus.ERROR());
            }
        }

        return r;
    }

    /**
     * Finds the entry by id equality and replaces it. set also works on the fixed-size list from
     * Arrays.asList, because the size does not change.
     */
    private void replaceFolder(MailBoxFolder folder) {
        int position = -1;
        for (int i = 0; i < folders.size(); i++) {
            MailBoxFolder f = folders.get(i);
            if (f.getId().equals(folder.getId())) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            // A folder returned by the fetch that is missing from the held list is treated as a
            // broken state, not silently added.
            throw new IllegalStateException("Cannot find updated folder in previously loaded list");
        }
        folders.set(position, folder);
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // A list kept from an earlier run skips both lookups and goes straight to the container
        // folder's messages.
        if (folders != null) {
            loadMessages(findContainerFolder());
        } else if (!isInitialManualLoad()) {
            loadFolder();
        } else {
            loadFolders();
        }
    }

    private void loadMessages(final MailBoxFolder folder) {
        ImapLoadMessagesCommand.RangeParams loadMessagesParams = new ImapLoadMessagesCommand.RangeParams(folder,
                MessageRange.of(params.getOffset(), params.getOffset() + params.getLimit()));
        addCommand(new ImapLoadMessagesCommand(loadMessagesParams, getStore()));
    }

    private void loadFolders() {
        addCommand(new ImapLoadFoldersCommand(getContext(), getProvider(), getLogin(), getStore()));
    }

    private void loadFolder() {
        final AccountIdParams<Long> lookupParams = new AccountIdParams<Long>(params.getContainerId(), params.getAccount());
        addCommand(new LoadFolderDirect(getContext(), lookupParams));
    }

    private boolean isInitialManualLoad() {
        // All three conditions must hold: a manual refresh of container 5, or a manual load at
        // offset 20, still uses the database lookup.
        return initiator == RequestInitiator.MANUAL && params.getContainerId().longValue() == 0L && params.getOffset() == 0;
    }

    private List<MailMessage> sortMessages(List<MailMessage> messages) {
        Collections.sort(messages, new MailMessageComparator());
        return messages;
    }

    @Nullable
    private MailBoxFolder findContainerFolder() {
        for (MailBoxFolder folder : folders) {
            if (folder.getId().equals(params.getContainerId())) {
                return folder;
            }
        }
        return null;
    }
}
