package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New API ("api/v1") replies, {"status": n, "body": ...}: 200 is success, 400 a bad request (its
 * "body" object names the faulty fields), 403 a refused token; any other status, or an HTTP code
 * other than 200, is an error (304 is "not modified"). The reply does not name the refused token,
 * so the delegate gets none.
 */
public class MpopResponseProcessor extends NetworkResponseProcessor {

    private static final int STATUS_FORBIDDEN = 403;

    public MpopResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        NetworkCommand.Response response = getResponse();
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return getDelegate().onNotModified();
        }
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return getDelegate().onError(response);
        }
        if (!getDelegate().isStringResponse()) {
            return getDelegate().onResponseOk(response);
        }
        String text = response.getText();
        int status;
        try {
            status = Integer.parseInt(getDelegate().getResponseStatus(text));
        } catch (NumberFormatException e) {
            return getDelegate().onError(response);
        }
        switch (status) {
            case HttpURLConnection.HTTP_OK:
                return getDelegate().onResponseOk(response);
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return getDelegate().onBadRequest(readBody(text));
            case STATUS_FORBIDDEN:
                return getDelegate().onUnauthorized(null);
            default:
                return getDelegate().onError(response);
        }
    }

    private static JSONObject readBody(String text) {
        try {
            return new JSONObject(text).optJSONObject("body");
        } catch (JSONException e) {
            return null;
        }
    }
}
