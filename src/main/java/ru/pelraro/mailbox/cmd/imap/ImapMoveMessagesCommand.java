/*
 * Moves messages to a target folder over IMAP. Once the store is ready, one move command is queued
 * per source folder, then a database command that retraces message ids. Each successful move
 * merges its old-to-new uid mapping into uidCache. The retrace command holds the same uidCache
 * object, and it reads the merges because it is queued after the moves. The retrace result's id
 * array becomes the group's output through getUids.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.MessageUidsProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapMoveMessagesCommand extends GoogleInterstitialBinder implements MessageUidsProvider {
    private Context context;
    private MailBoxFolder folder;
    private UidMapper uidCache;
    /**
     * Starts as an empty array, so getUids returns an empty array before the retrace has finished
     * or after it has failed.
     */
    private String[] uids = new String[0];

    public ImapMoveMessagesCommand(Context context, MailboxContext mailboxContext, MailBoxFolder folder, String[] uids) {
        super(context, mailboxContext, uids);
        this.folder = folder;
        this.uidCache = new UidMapper();
        this.context = context;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // Each entry pairs a source folder name with the uids in that folder. For example, two
        // source folders yield two move commands, all with the same destination.
        for (Map.Entry<String, List<Long>> entry : getUidsByFolder().entrySet()) {
            ImapMoveMessageCommand.MoveParams moveParams = new ImapMoveMessageCommand.MoveParams(toUidArray(entry.getValue()), entry.getKey(), folder.getFullName());
            ImapMoveMessageCommand command = new ImapMoveMessageCommand(moveParams, store);
            addCommand(command);
        }
        // The same uidCache instance is handed over rather than a snapshot. Merges made by the
        // moves that run before the retrace are therefore visible to it.
        RetraceImapMessagesUidsDbCmd.RetraceParams retraceParams = new RetraceImapMessagesUidsDbCmd.RetraceParams(uidCache, folder.getAccountName(), getMessageIds());
        addCommand(new RetraceImapMessagesUidsDbCmd(context, retraceParams));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext commandContext) {
        T result = super.onExecuteCommand(cmd, commandContext);
        if(cmd instanceof ImapMoveMessageCommand) {
            // Assumes move commands report a CommandStatus carrying a UidMap. A failed move leaves
            // the cache as it was, so its messages have no mapping for the retrace.
            CommandStatus<UidMap> status = (CommandStatus<UidMap>) result;
            if(status instanceof CommandStatus.OK) {
                uidCache.merge(status.getData());
            }
        } else if(cmd instanceof RetraceImapMessagesUidsDbCmd) {
            // A null retrace result counts as failure. On success the OK status carries no data,
            // and callers read the ids through getUids.
            if (result != null) {
                AsyncDbHandler.CommonResponse<String[], ?> response = (AsyncDbHandler.CommonResponse<String[], ?>) result;
                uids = response.getObj();
                setResult(new CommandStatus.OK<String[]>());
            } else {
                setResult(new CommandStatus.ERROR<String[]>());
            }
        }
        return result;
    }

    @Override
    public String[] getUids() {
        // Returns a copy so callers cannot alter the stored id array.
        return Arrays.copyOf(uids, uids.length);
    }

    protected void setFolder(MailBoxFolder folder) {
        this.folder = folder;
    }
}
