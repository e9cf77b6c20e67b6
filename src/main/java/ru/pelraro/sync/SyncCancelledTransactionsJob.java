/*
 * Schedulable job that runs CancelAttachMoneyCommand in the background. createCommand returns a
 * private command that executes it on the command context, waits and returns its status. All
 * instances of the job compare equal, and hashCode comes from the fixed job name.
 */
package ru.pelraro.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.CancelAttachMoneyCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.Job;

@LogConfig(logTag = "SyncCancelledTransactionsJob", logLevel = Level.D)
public class SyncCancelledTransactionsJob extends Job {
    private static final Log log = Log.getLog(SyncCancelledTransactionsJob.class);

    public SyncCancelledTransactionsJob() {
        super("SyncCancelledTransactionsJob");
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return new SyncCancelledTransactionsCommand(context);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SyncCancelledTransactionsJob);
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    private static class SyncCancelledTransactionsCommand extends Command<Object, CommandStatus<?>> {

        private final Context context;

        public SyncCancelledTransactionsCommand(Context context) {
            super(null);
            this.context = context;
        }

        @Nullable
        @Override
        protected CommandStatus<?> onExecute(CommandContext commandContext) {
            return executeQuery(commandContext);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getCommandGroupExecutor();
        }

        @Nullable
        protected CommandStatus<?> executeQuery(CommandContext commandContext) {
            // result stays null when the wait is interrupted, fails or is cancelled, so the
            // command then returns null instead of a status. Those cases are logged at debug
            // level.
            CommandStatus<?> result = null;
            try {
                // The cast expects the inner command's future to yield a CommandStatus.
                result = (CommandStatus<?>) new CancelAttachMoneyCommand(context)
                        .execute(commandContext)
                        .get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                log.d("error", e);
            } catch (Throwable t) {
                log.e("Unexpected error", t);
                // Any other Throwable is logged and rethrown. The rethrow needs no throws clause
                // because the checked exceptions from get() are already caught above.
                throw t;
            }
            return result;
        }
    }
}
