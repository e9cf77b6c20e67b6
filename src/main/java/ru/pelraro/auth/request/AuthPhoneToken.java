/*
 * Exchanges a login and a phone token for that account's tokens. The two values go as the POST
 * fields named on Params, and SignInRequest sends them to the api/v1/auth/token path. A successful
 * JSON body is read by parseBody into Tokens. CompositeCommand.handle takes these from the OK
 * status and stores them on the account it adds as an SMS account.
 */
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
 * Signs in to one of the accounts of a checked phone with the phone token. The result is the
 * account's tokens; a token or login the server refuses gives ERROR_INVALID_LOGIN.
 */
@ServerPaths(segments = {"api", "v1", "auth", "token"})
public class AuthPhoneToken extends SignInRequest<AuthPhoneToken.Params, AuthPhoneToken.Tokens> {

    public AuthPhoneToken(Context context, CommandCallback hostProvider, String login, String phoneToken) {
        super(context, new Params(login, phoneToken), hostProvider);
    }

    @Override
    protected Tokens parseBody(JSONObject body) throws JSONException {
        // getString throws JSONException when any of the four keys is absent, so a body lacking
        // one yields no Tokens.
        return new Tokens(body.getString("login"), body.getString("access_token"), body.getString("refresh_token"),
                body.getString("mpop"));
    }

    @Override
    protected CommandStatus<?> onFieldError(String field, JSONObject error) {
        // Every field error maps to the same status whatever the field, carrying only the field's
        // name; the error object itself is not read.
        return new AuthCommandStatus.ERROR_INVALID_LOGIN<>(field);
    }

    public static class Params {

        @Param(method = HttpMethod.POST, name = "login")
        private final String mLogin;
        @Param(method = HttpMethod.POST, name = "phone_token")
        private final String mPhoneToken;

        public Params(String login, String phoneToken) {
            mLogin = login;
            mPhoneToken = phoneToken;
        }
    }

    /**
     * The tokens of the signed-in account: for the new API (access, refresh) and the mail session
     * (mpop).
     */
    public static class Tokens {

        private final String mLogin;
        private final String mAccessToken;
        private final String mRefreshToken;
        private final String mMpopToken;

        /**
         * CompositeCommand stores mpop as both the default and the mpop token, the access token
         * under the CookieFormatter name, and the refresh token under its own key.
         */
        public Tokens(String login, String accessToken, String refreshToken, String mpopToken) {
            mLogin = login;
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mMpopToken = mpopToken;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }

        public String getMpopToken() {
            return mMpopToken;
        }
    }
}
