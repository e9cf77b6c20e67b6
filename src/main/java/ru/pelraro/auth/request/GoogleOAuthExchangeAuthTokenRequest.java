/*
 * Posts an authorization code to the o/oauth2/token path to get a refresh token and an access
 * token. The custom delegate decides success from the JSON body: a parsable body without an
 * "error" key counts as status "200", and anything else counts as "-1". On success
 * `parseTokenResponse` builds a `TokenResponse`, and it fails with `PostExecuteException` unless
 * both tokens are present. The `Params` class adds grant_type=authorization_code to the POST body.
 */
package ru.pelraro.auth.request;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ServerPaths;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ServerPaths(segments = {"o", "oauth2", "token"})
@LogConfig(logLevel = Level.V, logTag = "GoogleOAuthExchangeAuthTokenRequest")
public class GoogleOAuthExchangeAuthTokenRequest extends PostRequest {
    private static final Log log = Log.getLog(GoogleOAuthExchangeAuthTokenRequest.class);

    // Replaces the default response delegate, so status comes from the body content rather than
    // from other response data.
    public class TokenRequestDelegate extends NetworkCommand<Params, TokenResponse>.ResponseDelegate {
        public TokenRequestDelegate() {
            super();
        }

        @Override
        protected String getResponseStatusImpl(String response) {
            // For example, {"access_token":"a"} yields "200", {"error":"invalid_grant"} yields
            // "-1" without logging, and a non-JSON body is logged and then yields "-1".
            try {
                JSONObject json = new JSONObject(response);
                if (!json.has("error")) {
                    return String.valueOf(200);
                }
            } catch (JSONException e) {
                log.e(String.format("Google OAuth error response: %s", response));
            }
            return "-1";
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // A folder-access-denied outcome is reported as a plain `ERROR` with no extra data.
            return new CommandStatus.ERROR();
        }
    }

    @Override
    @NonNull
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseTokenResponse(response);
    }

    @NonNull
    protected TokenResponse parseTokenResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        String body = response.getText();
        try {
            JSONObject json = new JSONObject(body);
            // `getString` throws when a key is absent, so a body with access_token but no
            // refresh_token still fails the whole parse.
            String refreshToken = json.getString("refresh_token");
            String accessToken = json.getString("access_token");
            return new TokenResponse(refreshToken, accessToken);
        } catch (JSONException e) {
            // The JSON failure is wrapped so that callers see one post-execute exception type.
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(NetworkCommand.Response response,
                                                            ProtocolAnnotation.ApiFactory options,
                                                            NetworkCommand.ResponseDelegate delegate) {
        // The processor is built only from the response and the given delegate; the `ApiFactory`
        // options are not used.
        return new ResponseHandlingCommand(response, delegate);
    }

    // Immutable holder for the two token strings parsed from a successful response.
    public static class TokenResponse {
        private final String refreshToken;
        private final String accessToken;

        public TokenResponse(String refreshToken, String accessToken) {
            this.refreshToken = refreshToken;
            this.accessToken = accessToken;
        }

    }

    @Override
    protected NetworkCommand<Params, TokenResponse>.ResponseDelegate getCustomDelegate() {
        // Each call creates a new delegate bound to this request instance, because the delegate is
        // an inner class.
        return new TokenRequestDelegate();
    }

    public static class Params {
        @Keep
        @Param(name = "grant_type", method = HttpMethod.POST)
        private static final String GRANT_TYPE = "authorization_code";
    }

    protected GoogleOAuthExchangeAuthTokenRequest() {
        super(null, null);
    }
}
