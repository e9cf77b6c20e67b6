/*
 * Sends a ping reply with no session in the URL or connection. It yields an empty CommandResult
 * whatever the response holds.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendPongCmd extends MailBaseCommand {
    /**
     * Left empty so the base class adds no session data to the URL.
     */
    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
    }

    @Override
    protected void setUpSession(URLConnection urlConnection) {
    }

    /**
     * Wraps the parsed result in OK, and turns a PostExecuteException into an ERROR status instead
     * of letting it propagate.
     */
    @Override
    protected CommandStatus<?> processResponse(Response response) {
        CommandStatus resultCommand;
        try {
            CommandResult result = parseResponse(response);
            resultCommand = new CommandStatus.OK<Object>(result);
        } catch (PostExecuteException e) {
            resultCommand = new CommandStatus.ERROR(e);
        }
        return resultCommand;
    }

    public static class PongCommandParams extends BaseParams {

        public PongCommandParams(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public SendPongCmd(Context context, PongCommandParams params, CommandCallback callback) {
        super(context, params, callback);
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    /**
     * The response body is ignored; each call returns a new empty CommandResult.
     */
    @NonNull
    protected CommandResult parseResponse(Response response) throws PostExecuteException {
        return new CommandResult();
    }
}
