/*
 * Sends the authorization-code grant as a POST form and turns the JSON reply into account tokens.
 * The delegate from getCustomDelegate decides success from the reply text, and its onError maps a
 * refused code to ERROR_INVALID_LOGIN. On success, onPostExecuteRequest reads the four token
 * fields from the same text. Subclasses change only the host or the client settings.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OAuthConfig;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;
import ru.pelraro.mailbox.cmd.server.ServerPaths;

/**
 * Signs an outside provider's account in with the authorization code its OAuth page gave: the
 * code is exchanged (grant_type=authorization_code, with the provider's client settings) on the
 * sign-in host for the account's tokens. A reply with an "error" key is an error; an answer
 * naming a refused code ("invalid_grant") gives ERROR_INVALID_LOGIN.
 */
@ServerPaths(segments = {"o", "oauth2", "token"})
public class OAuthRequest extends PostRequest<OAuthRequest.Params, AuthPhoneToken.Tokens> {

    // Params carries the code and the client settings; the CommandCallback decides which host the
    // form goes to.
    public OAuthRequest(Context context, CommandCallback hostProvider, String code, OAuthConfig config) {
        super(context, new Params(code, config), hostProvider);
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(Response response, ProtocolAnnotation.ApiFactory factory,
                                                            NetworkCommand.ResponseDelegate delegate) {
        // The API factory is not used: the reply is judged only by the delegate from
        // getCustomDelegate.
        return new ResponseHandlingCommand(response, delegate);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            protected String getResponseStatusImpl(String content) {
                try {
                    // Any JSON object without an "error" key counts as status "200";
                    // {"error":"invalid_grant"}, or text that is not JSON, gives "-1".
                    if (!new JSONObject(content).has("error")) {
                        return "200";
                    }
                } catch (JSONException e) {
                    return "-1";
                }
                return "-1";
            }

            @Override
            protected CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.ERROR<Object>();
            }

            @Override
            protected CommandStatus<?> onError(Response response) {
                // The raw reply text is searched, so "invalid_grant" anywhere in it, not just as
                // the error value, makes this a login error.
                if (response.getText() != null && response.getText().contains("invalid_grant")) {
                    return new CommandStatus.ERROR_INVALID_LOGIN();
                }
                return super.onError(response);
            }
        };
    }

    @NonNull
    @Override
    protected AuthPhoneToken.Tokens onPostExecuteRequest(Response response) throws PostExecuteException {
        // All four keys must be present as strings; a missing one throws JSONException, which is
        // rethrown as PostExecuteException, so a null result is never returned.
        try {
            JSONObject body = new JSONObject(response.getText());
            return new AuthPhoneToken.Tokens(body.getString("login"), body.getString("access_token"),
                    body.getString("refresh_token"), body.getString("mpop"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params {

        @Keep
        @Param(method = HttpMethod.POST, name = "grant_type")
        private static final String GRANT_TYPE = "authorization_code";
        @Param(method = HttpMethod.POST, name = "code")
        private final String mCode;
        @Param(method = HttpMethod.POST, name = "client_id")
        private final String mClientId;
        @Param(method = HttpMethod.POST, name = "client_secret")
        private final String mClientSecret;
        @Param(method = HttpMethod.POST, name = "redirect_uri")
        private final String mRedirectUri;

        public Params(String code, OAuthConfig config) {
            mCode = code;
            // A null config leaves all three client fields null instead of throwing.
            mClientId = config == null ? null : config.getClientId();
            mClientSecret = config == null ? null : config.getSecretId();
            mRedirectUri = config == null ? null : config.getRedirectUri();
        }
    }
}
