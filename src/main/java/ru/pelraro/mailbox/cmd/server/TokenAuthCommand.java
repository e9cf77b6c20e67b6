/*
 * Authenticates requests with a token: URL requests get it as a "token" query parameter, and
 * connection requests get whatever headers addAuthHeaders sets.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLConnection;

public class TokenAuthCommand extends AuthCommand {

    TokenAuthCommand(CommandDelegateBase statusUtils) {
        super(statusUtils);
    }

    @Override
    public void applySession(Uri.Builder builder) throws NetworkCommand.BadSessionException {
        String authToken = getAuthToken();
        // An empty or null token throws BadSessionException before onTokenAvailable runs or the
        // URL is changed.
        if (TextUtils.isEmpty(authToken)) {
            throw new NetworkCommand.BadSessionException("auth token empty", getSession());
        }
        onTokenAvailable(authToken);
        builder.appendQueryParameter("token", authToken);
    }

    @Override
    public void applySession(URLConnection request) throws NetworkCommand.BadSessionException {
        addAuthHeaders(request);
    }
}
