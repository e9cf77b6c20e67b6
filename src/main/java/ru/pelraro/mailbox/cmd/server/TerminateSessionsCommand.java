/*
 * Posts a request to end the account's other sessions. On success it reads the new token at
 * body.mpop in the JSON reply and stores it with AccountManager as the auth token of this login's
 * account, under the command's token type. Params carry only the mailbox context.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends every other session of the account (other devices and browsers). This session goes on
 * with the fresh session token the server hands back, kept as the account's token.
 */
@UrlPath(segments = {"api", "v1", "user", "sessions", "terminate"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "TerminateSessions", logLevel = Level.D)
public class TerminateSessionsCommand extends PostServerRequest<TerminateSessionsCommand.Params, CommandResult> {

    public TerminateSessionsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply without body or mpop throws JSONException, which is rethrown as
            // PostExecuteException before setAuthToken runs, so the stored token is left
            // unchanged.
            String token = new JSONObject(response.getText()).getJSONObject("body").getString("mpop");
            AccountManager.get(getContext()).setAuthToken(new Account(getLogin(), "com.my.mail"), getTokenType(), token);
            return new CommandResult();
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
