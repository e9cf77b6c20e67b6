/*
 * Sign-in replies arrive as JSON with a "status" inside, which the shared delegate reads to choose
 * between success and error. On success, onPostExecuteRequest hands the "body" object to the
 * subclass's parseBody; on failure, field errors go to onFieldError. Subclasses supply only those
 * two methods and their params.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;

/**
 * Base of the sign-in requests (by password, by phone): the reply is {"status": n, "body": ...}; 200 gives the
 * result read from the body, 400 the error of the field the server names and 403 (the sign-in
 * refused) an error of the "login" field (see {@link #onFieldError(String, JSONObject)}).
 */
abstract class SignInRequest<P, T> extends PostRequest<P, T> {

    private static final int HTTP_OK = 200;
    /**
     * HTTP_OK is compared with the transport status, STATUS_FORBIDDEN with the status written in
     * the JSON reply.
     */
    private static final int STATUS_FORBIDDEN = 403;

    SignInRequest(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(Response response, ProtocolAnnotation.ApiFactory factory,
                                                            NetworkCommand.ResponseDelegate delegate) {
        return new ResponseHandlingCommand(response, delegate);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            protected String getResponseStatusImpl(String content) {
                try {
                    // {"status":400,"body":{...}} gives "400"; a reply without a numeric status,
                    // or one that is not JSON, gives "-1".
                    return String.valueOf(new JSONObject(content).getInt("status"));
                } catch (JSONException e) {
                    return "-1";
                }
            }

            @Override
            protected CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.ERROR<Object>();
            }

            @Override
            protected CommandStatus<?> onError(Response response) {
                // A transport 200 carrying status 403 is reported as an error of the "login" field
                // with an empty error object, so optString("error") on it yields an empty string.
                if (response.getStatusCode() == HTTP_OK && String.valueOf(STATUS_FORBIDDEN).equals(getResponseStatusImpl(response.getText()))) {
                    return onFieldError("login", new JSONObject());
                }
                return super.onError(response);
            }

            @Override
            protected CommandStatus<?> onBadRequest(JSONObject reply) {
                JSONObject body = reply.optJSONObject("body");
                // Only the first field keys() yields is reported:
                // {"body":{"phone":{"error":"invalid"}}} gives onFieldError("phone",
                // {"error":"invalid"}). A missing or empty body, or a field value that is not an
                // object, falls back to the default handling.
                if (body != null && body.keys().hasNext()) {
                    String field = body.keys().next();
                    JSONObject error = body.optJSONObject(field);
                    if (error != null) {
                        return onFieldError(field, error);
                    }
                }
                return super.onBadRequest(reply);
            }
        };
    }

    /**
     * @param error {"error": code, ...} of the field the server refused
     */
    protected abstract CommandStatus<?> onFieldError(String field, JSONObject error);

    @Override
    protected T onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply without a "body" object, or one parseBody cannot read, ends as
            // PostExecuteException.
            return parseBody(new JSONObject(response.getText()).getJSONObject("body"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    protected abstract T parseBody(JSONObject body) throws JSONException;
}
