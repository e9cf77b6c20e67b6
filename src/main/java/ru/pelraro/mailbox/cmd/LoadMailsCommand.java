/*
 * Loads mail items from the database and keeps a sync step only for when the local load yields
 * nothing. The database command and the sync command are queued in that order. After the database
 * command runs, a response that is non-null, not failed and has a positive count triggers
 * removeAllCommands, so the sync step queued after it is dropped.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class LoadMailsCommand<T, ID> extends BaseCommand {


    /**
     * Held so the load step can be recognised by identity in onExecuteCommand.
     */
    private DatabaseCommand<LoadMailsParams<ID>, T, Integer> dataCommand;

    public LoadMailsCommand(Context context, MailboxContext mailboxContext,
                            DatabaseCommand<LoadMailsParams<ID>, T, Integer> loadCommand, SyncMailItemsCommand<?, ?, ?> syncCommand) {
        super(context, mailboxContext, SyncMailItemsCommand.class);
        this.dataCommand = loadCommand;
        addCommand(loadCommand);
        addCommand(syncCommand);
    }

    @Nullable
    @CheckForNull
    @Override
    protected <V> V onExecuteCommand(Command<?, V> cmd, CommandContext executor) {
        V result = super.onExecuteCommand(cmd, executor);
        if (cmd == dataCommand && result != null && !((AsyncDbHandler.CommonResponse) result).isFailed() && ((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
            removeAllCommands();
        }
        return result;
    }
}
