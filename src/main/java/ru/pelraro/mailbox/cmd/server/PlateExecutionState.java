package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLConnection;

/**
 * Session of the TORNADO API type: the account's OAuth2 access token as a bearer header.
 */
public class PlateExecutionState extends AuthCommand {

    public PlateExecutionState(CommandDelegateBase<?, ?> command) {
        super(command);
    }

    @Override
    public void applySession(Uri.Builder builder) throws NetworkCommand.BadSessionException {
        String token = getAuthToken();
        if (TextUtils.isEmpty(token)) {
            throw new NetworkCommand.BadSessionException("access token empty", getSession());
        }
        onTokenAvailable(token);
    }

    @Override
    public void applySession(URLConnection connection) {
        addAuthHeaders(connection);
    }
}
