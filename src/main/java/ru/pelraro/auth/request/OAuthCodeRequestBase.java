/*
 * Requests an OAuth code from the server by sending a refresh token and client credentials, then
 * reads the code from a JSON reply. The URL is built from the cgi-bin segment and the path
 * parameter, and the query string comes from the annotated fields of Params. Each request runs on
 * the "NETWORK" executor. CodeDelegate first decides from the response body whether the call
 * succeeded, and then onPostExecuteRequest parses the code out of that same text.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;
import ru.pelraro.mailbox.cmd.server.ServerPaths;
import ru.pelraro.util.log.Log;

/**
 * The "{path}" segment matches the name of the Params field annotated with HttpMethod.URL and name
 * "path".
 */
@ServerPaths(paths = {"cgi-bin", "{path}"})
public abstract class OAuthCodeRequestBase<P extends OAuthCodeRequestBase.Params> extends AuthRequest {

    private static final Log log = Log.getLog(OAuthCodeRequestBase.class);

    protected OAuthCodeRequestBase(Context context, CommandCallback callback, P extraParams) {
        super(context, extraParams, callback);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext executor) {
        return executor.getSingleCommandExecutor("NETWORK");
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(NetworkCommand.Response response, ProtocolAnnotation.ApiFactory annotation, NetworkCommand.ResponseDelegate delegate) {
        return new ResponseHandlingCommand(response, delegate);
    }

    @Override
    protected NetworkCommand<P, String>.ResponseDelegate getCustomDelegate() {
        // Replaces the default status detection with one based on the JSON body, so the outcome
        // depends on the reply's content as well as its transport status.
        return new CodeDelegate();
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseCode(response);
    }

    @NonNull
    protected String parseCode(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        String code;
        try {
            String url = response.getText();
            JSONObject object = new JSONObject(url);
            code = object.getString("code");
        } catch (JSONException e) {
            log.e("Error while parsing response " + e);
            throw new NetworkCommand.PostExecuteException(e);
        }
        return code;
    }

    public static class Params {

        @Param(method = HttpMethod.URL, name = "path")
        private final String path;
        @Keep
        @Param(method = HttpMethod.GET, name = "simple")
        private static final int SIMPLE = 1;
        @Keep
        @Param(method = HttpMethod.GET, name = "mob_json")
        private static final int MOB_JSON = 1;
        @Param(method = HttpMethod.GET, name = "client_id")
        private final String clientId;
        @Param(method = HttpMethod.GET, name = "client_secret")
        private final String clientSecret;
        @Param(method = HttpMethod.GET, name = "refresh_token")
        private final String refreshToken;
        @Param(method = HttpMethod.GET, name = "scope")
        private final String scope;
        @Param(method = HttpMethod.GET, name = "o2client")
        private final String o2Client;

        public Params(String clientId, String clientSecret, String refreshToken, String scope, String o2Client, String path) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.refreshToken = refreshToken;
            this.scope = scope;
            this.o2Client = o2Client;
            this.path = path;
        }
    }

    public class CodeDelegate extends ResponseDelegate {
        @Override
        protected String getResponseStatusImpl(String responseText) {
            try {
                JSONObject object = new JSONObject(responseText);
                String status = object.getString("status");
                if (status.equalsIgnoreCase("ok") && object.has("code")) {
                    return String.valueOf(HttpURLConnection.HTTP_OK);
                }
            } catch (JSONException e) {
                log.e("Error parsing response " + e);
            }
            return "-1";
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // A folder access denial is reported as a plain error, with no more specific status.
            return new CommandStatus.ERROR<>();
        }

        @Override
        protected CommandStatus<?> onError(NetworkCommand.Response response) {
            String textResp = response.getText();
            // Any error body containing the substring "fail" anywhere is treated as invalid login.
            // Every other error body goes to the base handling.
            if (textResp.contains("fail")) {
                return new CommandStatus.ERROR_INVALID_LOGIN();
            }
            return super.onError(response);
        }
    }
}
