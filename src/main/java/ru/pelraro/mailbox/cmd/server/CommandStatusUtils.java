package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Base of the mail service commands that post forms or need no account params; its static
 * statusOK/statusRedirect (from NetworkCommand) are what callers use to test results.
 */
public abstract class CommandStatusUtils<P, T> extends CommandDelegateBase<P, T> {

    public CommandStatusUtils(Context context, P params) {
        super(context, params);
    }

    public CommandStatusUtils(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }
}
