/*
 * Schedulable job that uploads stored radar events. createCommand returns a private command that
 * runs UploadRadarEventsGroupCommand over the file-backed event store and waits for it. Any
 * Throwable is logged and swallowed, so the job always reports OK.
 */
package ru.pelraro.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.radar.FileRadarEventStore;
import ru.pelraro.util.radar.UploadRadarEventsGroupCommand;
import ru.pelraro.util.scheduling.Job;

@LogConfig(logTag = "SendRadarLogsJob", logLevel = Level.D)
public class SendRadarLogsJob extends Job {
    private static final Log log = Log.getLog(SendRadarLogsJob.class);

    public SendRadarLogsJob() {
        super("SendRadarLogsJob");
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return new SendRadarLogsCommand(context);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other one. hashCode comes from the job name, and every
        // instance passes the same constant name to the constructor, which keeps equal jobs on the
        // same hash.
        return this == o || (o instanceof SendRadarLogsJob);
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    private static class SendRadarLogsCommand extends Command<Object, CommandStatus<?>> {

        private final Context context;

        public SendRadarLogsCommand(Context context) {
            super(null);
            this.context = context;
        }

        @Nullable
        @Override
        protected CommandStatus<?> onExecute(CommandContext commandContext) {
            return sendRadarLogs(commandContext);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getCommandGroupExecutor();
        }

        @Nullable
        protected CommandStatus<?> sendRadarLogs(CommandContext commandContext) {
            // Catching Throwable covers errors as well as the checked exceptions from the wait, so
            // none reach the caller.
            try {
                new UploadRadarEventsGroupCommand(context, FileRadarEventStore.getInstance(context))
                        .execute(commandContext)
                        .get();
            } catch (Throwable t) {
                log.e("Unexpected error", t);
            }
            return new CommandStatus.OK<>();
        }
    }
}
