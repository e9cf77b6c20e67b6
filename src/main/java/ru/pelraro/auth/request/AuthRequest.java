package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandCallback;

/**
 * A sign-in request sent, with no session, to the host its caller gives (an OAuth host).
 */
public abstract class AuthRequest<P, T> extends BaseCommand<P, T> {

    public AuthRequest(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }
}
