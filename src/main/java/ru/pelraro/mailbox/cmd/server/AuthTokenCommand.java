package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Gets the token an account holds for a client ({@link ru.pelraro.auth.CookieFormatter}): the
 * IMAP side's name for {@link CommandContext}, whose job it is.
 */
public class AuthTokenCommand extends CommandContext {

    public AuthTokenCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends CommandContext.Params {

        public Params(String login, String clientId) {
            super(login, clientId);
        }
    }
}
