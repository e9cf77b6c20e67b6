package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Second step of changing the account's phone: with the token that proved the current phone, asks
 * the server to send a code to the new phone. The answer is the registration token of that code,
 * the code length and the seconds to wait before another request.
 */
@UrlPath(segments = {"api", "v1", "user", "phone", "change"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ChangePhoneCommand", logLevel = Level.D)
public class ChangePhoneCommand extends PostServerRequest<ChangePhoneCommand.Params, ChangePhoneCommand.Result> {

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject token = new JSONObject(response.getText()).getJSONObject("body").getJSONObject("reg_token");
            return new Result(token.getString("id"), token.getInt("length"), token.getInt("wait"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "reg_token.id")
        private final String token;

        @Param(method = HttpMethod.POST, name = "phone")
        private final String phone;

        /**
         * @param token the token that proved the current phone
         * @param phone the new phone, in server format
         */
        public Params(MailboxContext mailboxContext, String token, String phone) {
            super(mailboxContext);
            this.token = token;
            this.phone = phone;
        }
    }

    /**
     * Read by the change-phone screen in the order the phone screens' holder takes them: the new
     * registration token, the code length, the seconds before the code may be asked again.
     */
    public static class Result {

        private final String canonicalLogin;
        private final int seconds;
        private final int requestCount;

        public Result(String regToken, int codeLength, int waitSeconds) {
            this.canonicalLogin = regToken;
            this.seconds = codeLength;
            this.requestCount = waitSeconds;
        }

        /** The registration token of the code sent to the new phone. */
        public String getCanonicalLogin() {
            return canonicalLogin;
        }

        /** The code length. */
        public int getSeconds() {
            return seconds;
        }

        /** The seconds before the code may be asked again. */
        public int getRequestCount() {
            return requestCount;
        }
    }
}
