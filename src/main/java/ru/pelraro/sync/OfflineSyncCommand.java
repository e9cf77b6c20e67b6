/*
 * Runs one background mail sync for an account taken from the command's Bundle and blocks until it
 * finishes. runOfflineSync reads the account and builds a MailboxContext. createSyncCommand then
 * picks a SyncMailItemsCommand from the sync type extra, and awaitCommand waits on it.
 * Interrupted, failed or cancelled inner commands are only logged, so the result is still OK. The
 * result is also OK when the type is unknown and no command is created.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "OfflineSyncCommand", logLevel = Level.D)
public class OfflineSyncCommand extends Command<Bundle, CommandStatus<?>> {

    private static final Log log = Log.getLog(OfflineSyncCommand .class);

    private final Context context;

    public OfflineSyncCommand(Context context, Bundle params) {
        super(params);
        this.context = context;
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        return runOfflineSync(commandContext);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getCommandGroupExecutor();
    }

    @Nullable
    protected CommandStatus<?> runOfflineSync(CommandContext commandContext) {

        log.d("Syncing offline changes task with ID " + getParams().getInt("bundle_id"));
        Account account = getParams().getParcelable("bundle_account");

        // A missing account is the one input that fails this command: it is logged, then
        // IllegalArgumentException is thrown.
        if (account == null) {
            log.d("Exiting offline changes count with exception");
            throw new IllegalArgumentException("task cannot be executed without account");
        }

        MailboxContext mailboxContext = BaseMailboxContext.from(account, context);
        SyncMailItemsCommand command = createSyncCommand(getParams(), mailboxContext);
        awaitCommand(command, commandContext);

        log.d("Exiting offline changes sync with RESULT_SUCCESS");

        return new CommandStatus.OK<>();
    }

    private void awaitCommand(SyncMailItemsCommand command, CommandContext commandContext) {
        if (command != null) {
            // Синхронно ждем завершения команды

            Future<?> future = command.execute(commandContext);
            // The blocking get() surfaces the inner command's outcome. The three expected failures
            // are logged at debug level and swallowed.
            try {
                future.get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                log.d("error", e);
            } catch (Throwable t) {
                log.e("Unexpected error", t);
                throw t;
            }
        } else {
            log.d("No command will be executed");
        }
    }

    private SyncMailItemsCommand createSyncCommand(Bundle bundle, MailboxContext mailboxContext) {
        // The type defaults to messages when the extra is absent. Threads builds a message-id
        // command on the folder extra (default 0) with 0 and 60. Messages builds a load command on
        // the context's folder, with 60 when the force extra is true and 0 otherwise. Push
        // messages and push threads each take only the mailbox context, and any other value yields
        // null.
        String type = bundle.getString("sync_type_extra", "sync_type_messages");
        SyncCommandBuilder builder = SyncCommandBuilder.fromContext(context).withInitiator(RequestInitiator.BACKGROUND);
        SyncMailItemsCommand command;
        if ("sync_type_threads".equals(type)) {
            long folder = bundle.getLong("sync_folder_extra", 0L);
            command = builder.createMessageIdCommand(new LoadMailsParams<>(
                                    mailboxContext,
                                    folder,
                                    0,
                                    60));
        } else if ("sync_type_messages".equals(type)) {
            int size;
            boolean isForce = bundle.getBoolean("sync_force_extra", false);
            if (isForce) {
                size = 60;
            } else {
                size = 0;
            }
            command = builder.createLoadCommand(new LoadMailsParams<>(mailboxContext,
                            mailboxContext.getFolderId(),
                            0,
                            size));
        } else if ("sync_type_push_messages".equals(type)) {
            command = builder.createContextCommand(mailboxContext);
        } else if ("sync_type_push_threads".equals(type)) {
            command = builder.createSyncCommand(mailboxContext);
        } else {
            command = null;
        }
        return command;
    }
}
