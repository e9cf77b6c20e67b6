/*
 * Clears the periodic syncs under the local pushes authority for each account SyncCmd returns,
 * then cancels any such sync already running; the result carries that authority.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;

/**
 * Stops the periodic check for new mail (the local pushes sync) of every account of the app.
 */
public class CancelSyncCommand extends Command<Void, CommandStatus<?>> {

    static final String AUTHORITY_LOCAL_PUSHES = "com.my.mail.local_pushes";

    private final Context mContext;

    public CancelSyncCommand(Context context) {
        super(null);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        for (Account account : SyncCmd.accounts(mContext, null)) {
            // removePeriodicSync matches a periodic sync by its extras, so each one is removed
            // with its own extras.
            for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, AUTHORITY_LOCAL_PUSHES)) {
                ContentResolver.removePeriodicSync(account, AUTHORITY_LOCAL_PUSHES, sync.extras);
            }
            // Removing periodic syncs does not stop one already running; cancelSync does.
            ContentResolver.cancelSync(account, AUTHORITY_LOCAL_PUSHES);
        }
        return new CommandStatus.OK<>(AUTHORITY_LOCAL_PUSHES);
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Runs on the executor named SYNC rather than the caller's.
        return commandContext.getSingleCommandExecutor("SYNC");
    }
}
