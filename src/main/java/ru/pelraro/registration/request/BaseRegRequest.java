package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.auth.request.BaseCommand;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

/**
 * Base of the requests to the registration host: they need no account token, and their replies
 * carry the status in the body (200 ok, 400 field errors) as {@link BaseRegDelegate}s read them.
 */
public abstract class BaseRegRequest<P, V> extends ServerCommandBase<P, V> {

    public BaseRegRequest(Context context, P params) {
        super(context, params);
    }

    public BaseRegRequest(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected ProtocolAnnotation.ApiInterface getApiInterface() {
        return new BaseCommand.DefaultApiInterface();
    }

    @Override
    public AuthFailureInfo getNoAuthInfo() {
        return null;
    }

    @Override
    protected final NetworkResponseProcessor getResponseProcessor(Response response,
            ProtocolAnnotation.ApiFactory factory, ResponseDelegate delegate) {
        return delegate instanceof Delegate
                ? getResponseProcessor(response, factory instanceof Type ? (Type) factory : null, (Delegate) delegate)
                : new ResponseHandlingCommand(response, delegate);
    }

    /**
     * The processor of the reply; by default the body's status picks the delegate's callback.
     */
    protected NetworkResponseProcessor getResponseProcessor(Response response, ServerCommandBase.Type type, Delegate delegate) {
        return new ResponseHandlingCommand(response, delegate);
    }

    /**
     * The delegate of a registration request: subclasses say how a 400 reply maps to field errors.
     */
    public abstract class BaseRegDelegate extends Delegate {
    }
}
