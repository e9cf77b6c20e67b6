package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the new API commands whose reply is one JSON object (the {"status", "body",
 * "last_modified"} envelope): the reply is parsed as an object and handed to
 * {@link #parseBody(JSONObject)}, which by default reads it through {@link #parseStatus(JSONObject)}.
 */
public abstract class BaseServerCommand<P, T> extends MailBaseCommand<P, T> {

    public BaseServerCommand(Context context, P params) {
        super(context, params);
    }

    public BaseServerCommand(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            return (T) parseBody(new JSONObject(response.getText()));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    protected Object parseBody(JSONObject response) throws PostExecuteException {
        return parseStatus(response);
    }

    /**
     * @param response the whole reply object
     */
    protected abstract T parseStatus(JSONObject response) throws PostExecuteException;

    /**
     * The delegate these commands' own delegates extend; inside them it stands for the mail
     * commands' {@link CommandDelegateBase.Delegate} rather than the bare network one.
     */
    public abstract class ResponseDelegate extends Delegate {
    }
}
