/*
 * Schedules a service start as a background job and makes that job's command wait until the
 * started service reports that it has finished. The job keeps the intent in serializable form.
 * When it runs, createCommand unwraps the intent into a StartServiceCommand. That command's
 * onExecute hands the intent to ForegroundStarter and then blocks on a one-count latch, which the
 * finish listener releases, for at most 30 seconds.
 */
package ru.pelraro.mailapp.service.background;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.BuildInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.Job;
import ru.pelraro.utils.serialization.SerializableIntent;

@LogConfig(logLevel = Level.D, logTag = "StartServiceJob")
public class StartServiceJob extends Job {

    private final static Log log = Log.getLog(ForegroundStarter.class);

    @NonNull
    private SerializableIntent mIntent;

    public StartServiceJob(@NonNull Intent intent) {
        // The name is the fixed prefix, an underscore and the component's string form; a null
        // component becomes the text "null" through string concatenation.
        super("StartServiceJob" + "_" + intent.getComponent());
        mIntent = new SerializableIntent(intent);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StartServiceJob that = (StartServiceJob)o;

        return mIntent.equals(that.mIntent);
    }

    @Override
    public int hashCode() {
        return mIntent.hashCode();
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        // Each created command gets the intent unwrapped by value() and a latch of its own.
        return new StartServiceCommand(context, mIntent.value());
    }

    private static class StartServiceCommand extends Command<Intent, CommandStatus<?>> {

        private final Context context;
        private final CountDownLatch latch;

        public StartServiceCommand(Context context, Intent intent) {
            super(intent);
            this.context = context;
            // A count of one means the single countDown from the finish listener is enough to
            // release awaitLatch.
            latch = new CountDownLatch(1);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            // Runs on the group executor supplied by the command context.
            return context.getCommandGroupExecutor();
        }

        @Nullable
        @Override
        protected CommandStatus<?> onExecute(CommandContext context) {
            ForegroundStarter starter = new ForegroundStarter(BuildInfo.current());
            starter.start(this.context, getParams(), new ServiceFinishedListener() {
                @Override
                public void onServiceFinished() {
                    latch.countDown();
                }
            });
            // Blocks the executing thread, and OK is returned whether the listener fired, 30
            // seconds passed or the wait was interrupted.
            awaitLatch();
            return new CommandStatus.OK<>();
        }

        // Blocks until the started service reports completion or the timeout elapses
        private void awaitLatch() {
            try {
                // The boolean from await, false on timeout, is not checked, so a timeout and a
                // finished service look the same to the caller.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.e("Background service works long time", e);
            }
        }
    }
}
