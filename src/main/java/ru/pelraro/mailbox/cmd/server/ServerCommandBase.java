package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * A link in the chain of the mail service command bases (CommandStatusUtils, ServerCommandBase,
 * ApiCommand, BaseCommand, MailBaseCommand): commands name the delegates they create through
 * whichever of these names they were written against. Subclasses pick the response processor of
 * a reply from its API type ({@link Type}) and their mail delegate.
 */
public abstract class ServerCommandBase<P, T> extends CommandStatusUtils<P, T> {

    public ServerCommandBase(Context context, P params) {
        super(context, params);
    }

    public ServerCommandBase(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(Response response, ProtocolAnnotation.ApiFactory factory, ResponseDelegate delegate) {
        return delegate instanceof Delegate && factory instanceof Type ? getResponseProcessor(response, (Type) factory, (Delegate) delegate)
                : super.getResponseProcessor(response, factory, delegate);
    }

    /**
     * @return the processor of a reply of the command's API type; by default the type's own
     */
    protected NetworkResponseProcessor getResponseProcessor(Response response, Type type, Delegate delegate) {
        return type.createResponseProcessor(response, delegate);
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
