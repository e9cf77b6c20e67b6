/*
 * Base for commands that need an Android Context next to their params, and a way to reach the
 * shared job scheduler.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;

public abstract class ContextCommand<P, V> extends Command<P, V> {

    protected final Context context;

    public ContextCommand(P params, Context context) {
        super(params);
        this.context = context;
    }

    /**
     * Looks the scheduler up through the Locator on every call and does not cache it.
     */
    protected JobScheduler2 getScheduler() {
        return Locator.from(context).locate(JobScheduler2.class);
    }
}
