package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerPaths;

/**
 * The first step of a password sign-in over HTTPS: login, password and the captcha answer (when
 * one was asked). The result holds the account's tokens, or, when the service wants a second step
 * (a code on its own page), only the address of that page; refused credentials give
 * ERROR_INVALID_LOGIN.
 */
@ServerPaths(segments = {"api", "v1", "auth", "token"})
public class HttpsAuthorizeLoginCommand extends SignInRequest<HttpsAuthorizeLoginCommand.Params, HttpsAuthorizeLoginCommand.Result> {

    public HttpsAuthorizeLoginCommand(Context context, Params params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected Result parseBody(JSONObject body) throws JSONException {
        if (body.has("second_step_url")) {
            return new Result(body.getString("second_step_url"), null);
        }
        return new Result(null, new AuthPhoneToken.Tokens(body.getString("login"), body.getString("access_token"),
                body.getString("refresh_token"), body.getString("mpop")));
    }

    @Override
    protected CommandStatus<?> onFieldError(String field, JSONObject error) {
        return new AuthCommandStatus.ERROR_INVALID_LOGIN<>(field);
    }

    public static class Params {

        @Param(method = HttpMethod.POST, name = "login")
        private final String mLogin;
        /**
         * The password, as the sign-in form keeps it.
         */
        @Param(method = HttpMethod.POST, name = "password")
        private final String mTokenGuid;
        @Param(method = HttpMethod.POST, name = "captcha")
        private final String mCaptchaText;

        public Params(String login, String tokenGuid, String captchaText) {
            mLogin = login;
            mTokenGuid = tokenGuid;
            mCaptchaText = captchaText;
        }
    }

    /**
     * The second step's page address, or the tokens when there is no second step.
     */
    public static class Result {

        private final String mSecondStepUrl;
        private final AuthPhoneToken.Tokens mTokens;

        public Result(String secondStepUrl, AuthPhoneToken.Tokens tokens) {
            mSecondStepUrl = secondStepUrl;
            mTokens = tokens;
        }

        public String getSecondStepUrl() {
            return mSecondStepUrl;
        }

        public AuthPhoneToken.Tokens getTokens() {
            return mTokens;
        }
    }
}
