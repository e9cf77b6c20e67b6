package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms with the received code that the account's phone is still the user's. The server answers
 * with a token that proves it for changing the phone.
 */
@UrlPath(segments = {"api", "v1", "user", "phone", "check", "confirm"})
@LogConfig(logTag = "CheckPhoneConfirmCmd", logLevel = Level.D)
public class CheckPhoneConfirmCmd extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CheckPhoneConfirmCmd.Result> {

    public CheckPhoneConfirmCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            return new Result(new JSONObject(response.getText()).getJSONObject("body").getString("token"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {

        private final String token;

        public Result(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
