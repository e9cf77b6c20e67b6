package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * A link in the chain of the mail service command bases (CommandStatusUtils, ServerCommandBase,
 * ApiCommand, BaseCommand, MailBaseCommand): commands name the delegates they create through
 * whichever of these names they were written against.
 */
public abstract class ServerCommandBase<P, T> extends CommandStatusUtils<P, T> {

    public ServerCommandBase(Context context, P params) {
        super(context, params);
    }

    public ServerCommandBase(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * The API type a reply is processed for, as the registration requests name the factory of
     * its parts.
     */
    public interface Type extends ProtocolAnnotation.ApiFactory {
    }

    /**
     * Puts the session on a request, as the registration requests name it.
     */
    public interface SessionSetter extends ProtocolAnnotation.SessionSetter {
    }
}
