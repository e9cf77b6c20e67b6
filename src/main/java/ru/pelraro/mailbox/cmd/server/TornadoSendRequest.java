package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends a message through the new API; the result is the id the server gave the message. A 400
 * reply names the field that was refused (e.g. no recipients).
 */
@RequestPath(segments = {"api", "v1", "messages", "send"})
@ApiBinding(name = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logLevel = Level.D, logTag = "TornadoSendRequest")
public class TornadoSendRequest extends PostServerRequest<TornadoSendParams, String> {

    public TornadoSendRequest(Context context, TornadoSendParams params) {
        this(context, params, null);
    }

    TornadoSendRequest(Context context, TornadoSendParams params, CommandCallback handler) {
        super(context, params, handler);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            return new JSONObject(response.getText()).getJSONObject("body").getString("id");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                return new CommandStatus.BAD_REQUEST<>(error);
            }
        };
    }
}
