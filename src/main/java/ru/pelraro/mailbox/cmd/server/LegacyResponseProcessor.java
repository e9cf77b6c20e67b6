package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

/**
 * Legacy ("cgi-bin") replies, ["tag", status, payload, ...]: "OK" is success, "NoAuth" a bad
 * session, "SecureFolder" a folder that needs its password; any other status, or an HTTP code
 * other than 200, is an error (304 is "not modified"). The reply does not name the refused token,
 * so the delegate gets none.
 */
public class LegacyResponseProcessor extends NetworkResponseProcessor {

    static final String STATUS_OK = "OK";
    static final String STATUS_NO_AUTH = "NoAuth";
    static final String STATUS_SECURE_FOLDER = "SecureFolder";
    static final String STATUS_ERROR = "Error";

    public LegacyResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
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
        String status = getDelegate().getResponseStatus(response.getText());
        if (STATUS_OK.equals(status)) {
            return getDelegate().onResponseOk(response);
        } else if (STATUS_NO_AUTH.equals(status)) {
            return getDelegate().onUnauthorized(null);
        } else if (STATUS_SECURE_FOLDER.equals(status)) {
            return getDelegate().onFolderAccessDenied();
        }
        return getDelegate().onError(response);
    }
}
