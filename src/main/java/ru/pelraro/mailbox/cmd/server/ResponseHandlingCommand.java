/*
 * Turns a network response into a CommandStatus in two stages. A non-200 HTTP code goes straight
 * to onError. For HTTP 200, the delegate pulls a status string out of the body, and that status
 * picks onResponseOk, onBadRequest or onError.
 */
package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandlingCommand extends NetworkResponseProcessor {

    public ResponseHandlingCommand(NetworkCommand.Response networkResponse, NetworkCommand.ResponseDelegate delegate) {
        super(networkResponse, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        CommandStatus<?> status;
        if(getResponse().getStatusCode() != HttpURLConnection.HTTP_OK) {
            status = getDelegate().onError(getResponse());
        } else {
            // Integer.parseInt throws NumberFormatException if the status is null or not numeric.
            // Nothing here catches it, so it leaves process().
            String statusCode = getDelegate().getResponseStatus(getResponse().getText());
            switch(Integer.parseInt(statusCode)) {
                case HttpURLConnection.HTTP_OK:
                    status = getDelegate().onResponseOk(getResponse());
                    break;
                // For example, a body status of "400" makes the whole body parse as a JSONObject
                // for onBadRequest. If the body is not valid JSON, the result falls back to
                // onError.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    try {
                        status = getDelegate().onBadRequest(new JSONObject(getResponse().getText()));
                    }catch(JSONException e) {
                        status = getDelegate().onError(getResponse());
                    }
                    break;
                // Any other body status, such as 403 or 500, goes to onError even though the HTTP
                // code was 200.
                default:
                    status = getDelegate().onError(getResponse());
                    break;
            }
        }
        return status;
    }
}
