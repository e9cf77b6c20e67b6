/*
 * Base for serializable units of work, which subclasses turn into a command run against the
 * request arbiter of a context. Subclasses must define equals and hashCode, because the hash goes
 * into the job's unique id. A job can be executed in three ways: fire and forget, observed on the
 * main thread through a callback, or observed and then waited on. JobCallback folds every command
 * outcome into a single error flag.
 */
package ru.pelraro.util.scheduling;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "Job")
public abstract class Job implements Serializable {
    private static final Log LOG = Log.getLog(Job.class);

    @NonNull
    private final String mName;

    public Job(@NonNull String name) {
        mName = name;
    }

    @NonNull
    protected final String getName() {
        return mName;
    }

    /**
     * The name "sync" with hash 42 gives "sync_42". Equal jobs therefore share one id, as long as
     * subclasses keep equals and hashCode consistent.
     */
    public final String getUniqueId() {
        return mName + "_" + hashCode();
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    protected abstract Command<?, CommandStatus<?>> createCommand(Context context);

    public void execute(Context context) {
        createCommand(context).execute(RequestArbiter.from(context));
    }

    public void execute(Context context, JobCallback callback) {
        createCommand(context).execute(RequestArbiter.from(context)).observe(MainThreadProvider.getMainThread(), callback);
    }

    public void executeWithAwaiting(Context context, JobCallback callback) {
        try {
            // get() blocks the calling thread until the command's future completes. An
            // interruption or execution failure is only logged, not rethrown.
            createCommand(context).execute(RequestArbiter.from(context)).observe(MainThreadProvider.getMainThread(), callback).get();
        } catch (InterruptedException | ExecutionException e) {
            LOG.e("Exception was occur during execution job " + this, e);
        }
    }

    /**
     * Subclasses receive only onFinished. Status, cancellation and exceptions are all reduced to
     * whether the run counts as an error.
     */
    public static abstract class JobCallback implements CommandFuture.CommandCallback {

        @Override
        public void onDone(Object status) {
            // The cast assumes the command always reports a CommandStatus, and any other object
            // throws ClassCastException here.
            handleStatus((CommandStatus<?>) status);
        }

        // Any status other than OK is treated as an error
        public void handleStatus(CommandStatus<?> status) {
            onFinished(!(status instanceof CommandStatus.OK));
        }

        @Override
        public void onCancelled() {
            // Cancellation counts as success, so callers that retry on error do not reschedule a
            // cancelled job.
            onFinished(false);
        }

        @Override
        public void onError(Exception e) {
            onFinished(true);
        }

        public abstract void onFinished(boolean errorResult);
    }

    @Override
    public String toString() {
        // Produces text such as Job{id='sync_42'}.
        return "Job{" +
                "id='" + getUniqueId() + '\'' +
                '}';
    }
}
