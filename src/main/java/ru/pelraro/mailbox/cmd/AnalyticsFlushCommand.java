/*
 * Persists the current analytics session as a command on the shared file I/O executor. The tracker
 * is resolved from the Android context once, at construction. onExecute delegates to flush, which
 * always yields a null result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.util.analytics.SessionTracker;

public class AnalyticsFlushCommand extends Command {

    @NonNull
    private final SessionTracker analytics;

    @Nullable
    @Override
    protected Object onExecute(CommandContext context) {
        return flush(context);
    }

    public AnalyticsFlushCommand(@NonNull Context context) {
        super(AnalyticsFlushCommand.class);
        analytics = SessionTracker.from(context);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected Void flush(CommandContext context) {
        analytics.persistSession();
        return null;
    }
}
