/*
 * Posts a logout for a session whose token is carried in the params rather than taken from the
 * device. Both session hooks are left empty, so no session of the device is put in the URL or on
 * the connection. The reply body is not read, and onPostExecuteRequest returns an empty result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends a session on the server: the session token to end travels in the request itself, since the
 * account may already be gone from the device when it is sent.
 */
@UrlPath(segments = {"api", "v1", "user", "logout"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "LogoutRequest", logLevel = Level.D)
public class LogoutRequestCommand extends PostServerRequest<LogoutRequestCommand.Params, CommandResult> {

    public LogoutRequestCommand(Context context, Params params) {
        super(context, params);
    }

    // Empty, so the device's session is not added to the URL; the token param names the session
    // instead.
    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
    }

    // Empty as well, so the connection carries no session of its own.
    @Override
    protected void setUpSession(URLConnection connection) {
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "token")
        private final String mToken;

        public Params(MailboxContext mailboxContext, String token) {
            super(mailboxContext);
            mToken = token;
        }

        @Override
        public boolean equals(Object o) {
            // String.valueOf turns a null token into the text "null", so two null tokens compare
            // equal with no separate null check.
            return super.equals(o) && String.valueOf(mToken).equals(String.valueOf(((Params) o).mToken));
        }

        @Override
        public int hashCode() {
            // Maps the token the same way as equals does, so equal params give equal hashes.
            return 31 * super.hashCode() + String.valueOf(mToken).hashCode();
        }
    }
}
