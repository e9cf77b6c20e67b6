/*
 * Scheduled job that wraps an Intent and, when run, executes the RemoteExecution registered for
 * that intent's action. The intent is held as a SerializableIntent, and two jobs are equal exactly
 * when their wrapped intents are. The command runs on the executor obtained as "COMPUTATION" and
 * reports OK whether or not an execution matched.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.scheduling.Job;
import ru.pelraro.utils.serialization.SerializableIntent;

public class RemoteExecutionJob extends Job {

    @NonNull
    private final SerializableIntent mIntent;

    public RemoteExecutionJob(@NonNull Intent intent) {
        // The job name is fixed, so instances differ only by their intent.
        super("RemoteExecutionJob");
        mIntent =  new SerializableIntent(intent);
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return new RemoteExecutionCommand(context, mIntent.value());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteExecutionJob that = (RemoteExecutionJob) o;

        return mIntent.equals(that.mIntent);

    }

    @Override
    public int hashCode() {
        return mIntent.hashCode();
    }


    /**
     * Takes the unwrapped intent as its command parameter and keeps the context, which the matched
     * execution needs.
     */
    public static class RemoteExecutionCommand extends Command {

        private final Context context;

        @Nullable
        @Override
        protected Object onExecute(CommandContext commandContext) {
            return runExecution(commandContext);
        }

        public RemoteExecutionCommand(Context context, Intent param) {
            super(param);
            this.context = context;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor("COMPUTATION");
        }

        @Nullable
        protected CommandStatus<?> runExecution(CommandContext context) {
            RemoteExecution execution = RemoteExecution.getExecutionByAction(((Intent) getParams()).getAction());

            if (execution != null) {
                execution.executeCommand(this.context, (Intent) getParams());
            }

            return new CommandStatus.OK<>(new CommandResult());
        }
    }
}
