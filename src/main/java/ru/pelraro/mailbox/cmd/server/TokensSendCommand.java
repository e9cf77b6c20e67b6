/*
 * Posts a confirmation-code request for a phone and reads back a new registration token. Params
 * send a registration token id, the target operation (Target's toString gives each operation's
 * server name) and the phone number. onPostExecuteRequest reads the id, length and wait of
 * body.reg_token into a Result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the server to call (or text) a phone with a confirmation code for one of the account's phone
 * operations. The answer is a fresh registration token, the code length and the seconds to wait
 * before another request.
 */
@UrlPath(segments = {"api", "v1", "tokens", "send"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "TokensSendCommand", logLevel = Level.D)
public class TokensSendCommand extends PostServerRequest<TokensSendCommand.Params, TokensSendCommand.Result> {

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A missing key (body, reg_token, id, length or wait) or a non-numeric length or wait
            // throws JSONException, rethrown as PostExecuteException, so a partial Result is never
            // built.
            JSONObject token = new JSONObject(response.getText()).getJSONObject("body").getJSONObject("reg_token");
            return new Result(token.getString("id"), token.getInt("length"), token.getInt("wait"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The operation the code confirms; its name goes to the server.
     */
    public enum Target {
        DELETE_ACCOUNT("delete_account"),
        CHECK_PHONE("check_phone"),
        CHANGE_PHONE("change_phone");

        private final String value;

        Target(String value) {
            this.value = value;
        }

        /**
         * Returns the server name rather than the constant name; for example, CHECK_PHONE gives
         * check_phone.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public static class Params extends BaseParams {

        /**
         * Sent under the dotted name reg_token.id: the id of a registration token given by the
         * caller.
         */
        @Param(method = HttpMethod.POST, name = "reg_token.id")
        private final String token;

        @Param(method = HttpMethod.POST, name = "target")
        private final Target target;

        @Param(method = HttpMethod.POST, name = "phone")
        private final String phone;

        public Params(MailboxContext mailboxContext, String token, Target target, String phone) {
            super(mailboxContext);
            this.token = token;
            this.target = target;
            this.phone = phone;
        }
    }

    public static class Result {

        private final String regToken;
        private final int codeLength;
        /**
         * Seconds the server asks the caller to wait before requesting another code.
         */
        private final int waitSeconds;

        public Result(String regToken, int codeLength, int waitSeconds) {
            this.regToken = regToken;
            this.codeLength = codeLength;
            this.waitSeconds = waitSeconds;
        }

        public String getRegToken() {
            return regToken;
        }

        public int getCodeLength() {
            return codeLength;
        }

        public int getWaitSeconds() {
            return waitSeconds;
        }
    }
}
