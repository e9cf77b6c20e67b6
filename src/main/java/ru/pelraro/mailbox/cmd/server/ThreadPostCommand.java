package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandResult;

/**
 * Posts a change of whole threads to the new API. A 400 reply names what was wrong (a thread that
 * does not exist, a thread whose last message changed, a folder), read by {@link StatusParser}.
 */
public abstract class ThreadPostCommand<P extends ThreadPostBaseParams> extends PostServerRequest<P, CommandResult> {

    public ThreadPostCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                return StatusParser.parseStatus(error);
            }
        };
    }
}
