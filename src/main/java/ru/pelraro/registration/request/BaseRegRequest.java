package ru.pelraro.registration.request;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.pelraro.auth.request.BaseCommand;
import ru.pelraro.auth.request.entity.PostParamsEntity;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

/**
 * Base of the requests to the registration host: they post their params as a form, need no
 * account token, and their replies carry the status in the body (200 ok, 400 field errors) as
 * {@link BaseRegDelegate}s read them.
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
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException, IOException {
        super.onPrepareConnection(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        OutputStream out = getOutputStream(connection);
        try {
            new PostParamsEntity(HttpMethod.parsePostParams(getParams()), "UTF-8").writeTo(out);
        } finally {
            out.flush();
            out.close();
        }
    }

    @Override
    public AuthFailureInfo getNoAuthInfo() {
        return null;
    }

    /**
     * The delegate of a registration request: subclasses say how a 400 reply maps to field errors.
     */
    public abstract class BaseRegDelegate extends Delegate {
    }
}
