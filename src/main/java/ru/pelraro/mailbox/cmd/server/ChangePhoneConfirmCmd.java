/*
 * Only the reply parsing is overridden here, turning the reply into a Result; the params and
 * everything else come unchanged from DeleteAccountConfirmCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms the new phone with the code sent to it; the server answers with the phone now bound to
 * the account.
 */
@UrlPath(segments = {"api", "v1", "user", "phone", "change", "confirm"})
@LogConfig(logTag = "ChangePhoneConfirmCmd", logLevel = Level.D)
public class ChangePhoneConfirmCmd extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, ChangePhoneConfirmCmd.Result> {

    public ChangePhoneConfirmCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply of {"body":{"phone":"P"}} gives a Result whose phone is P; a missing body or
            // phone, or text that is not JSON, throws JSONException.
            return new Result(new JSONObject(response.getText()).getJSONObject("body").getString("phone"));
        } catch (JSONException e) {
            // Wrapping the parse failure reports it as a failed post-execute step.
            throw new PostExecuteException(e);
        }
    }

    public static class Result {

        private final String phone;

        public Result(String phone) {
            this.phone = phone;
        }

        public String getPhone() {
            return phone;
        }
    }
}
