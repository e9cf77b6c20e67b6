/*
 * Base for commands whose result is a Payload wrapping one string, with every such command run on
 * the single-command executor that the command context registers under "NETWORK".
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;

public abstract class AuthNetworkRequest<P> extends BaseCommand<P, AuthNetworkRequest.Payload> {

    public AuthNetworkRequest(Context context, P params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("NETWORK");
    }

    /**
     * Holds one immutable string; the constructor does not check it, so it may be null.
     */
    public static class Payload {
        private final String value;

        public Payload(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
