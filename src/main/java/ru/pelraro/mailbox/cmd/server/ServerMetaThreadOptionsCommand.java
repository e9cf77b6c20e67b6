/*
 * Fetches the user profile and reads the single flag body.metathreads_enabled into a Response. The
 * flag is required: when it is missing, getBoolean throws, and that becomes a PostExecuteException
 * instead of a default of false.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads from the account's profile on the server whether meta-threads (mail grouped by kind)
 * are on.
 */
@UrlPath(segments = {"api", "v1", "user"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ServerMetaThreadOptionsCommand", logLevel = Level.D)
public class ServerMetaThreadOptionsCommand extends BaseServerCommand<ServerCommandEmailParams, ServerMetaThreadOptionsCommand.Response> {

    public ServerMetaThreadOptionsCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected Response parseStatus(JSONObject response) throws PostExecuteException {
        try {
            // org.json's getBoolean also accepts the strings "true" and "false" in any case; any
            // other value throws.
            return new Response(response.getJSONObject("body").getBoolean("metathreads_enabled"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Inside this class the name Response means this nested result type, which hides any outer
    // type of the same name.
    public static class Response {

        private final boolean mMetaThreadsEnabled;

        public Response(boolean metaThreadsEnabled) {
            mMetaThreadsEnabled = metaThreadsEnabled;
        }

        public boolean isMetaThreadsEnabled() {
            return mMetaThreadsEnabled;
        }
    }
}
