package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads from the account's profile on the server whether the user turned the processing of
 * their personal data (the mail check) off.
 */
@UrlPath(segments = {"api", "v1", "user"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MailCheckRequestCommand", logLevel = Level.D)
public class MailCheckRequestCommand extends BaseServerCommand<ServerCommandEmailParams, MailCheckRequestCommand.Result> {

    public MailCheckRequestCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected Result parseStatus(JSONObject response) throws PostExecuteException {
        try {
            return new Result(response.getJSONObject("body").getBoolean("deny_personal_data"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {

        private final boolean mMailCheckDisabled;

        public Result(boolean mailCheckDisabled) {
            mMailCheckDisabled = mailCheckDisabled;
        }

        /**
         * Whether the mail check is turned off.
         */
        public boolean getMailCheck() {
            return mMailCheckDisabled;
        }
    }
}
