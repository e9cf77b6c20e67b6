/*
 * Uploads one batch of radar events for a single email as an HTTP POST to the radar host's batch
 * path, without auth, session or platform parameters. Params serialize the events to a JSON array
 * sent in the POST body, with the client id and email in the query string. The response body is
 * ignored: the status is OK only for HTTP 200 and ERROR for any other code, and the result is an
 * empty CommandResult.
 */
package ru.pelraro.util.radar;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerCommandConfig;
import ru.pelraro.mailbox.cmd.server.PostServerRequest;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.cmd.server.ServerPaths;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ServerCommandConfig(
        path = "radar",
        scheme = com.my.mail.R.string.radar_default_scheme,
        host = com.my.mail.R.string.radar_default_host,
        needAuth = false,
        needSession = false,
        needPlatformParams =false
)
@ServerPaths(path = "batch")
@LogConfig(logTag = "UploadRadarEventsCommand", logLevel = Level.D)
public class UploadRadarEventsCommand extends PostServerRequest {

    private static final Log log = Log.getLog(UploadRadarEventsCommand.class);

    /**
     * Left empty so no session data is added to the URL; setUpSession below does the same for the
     * connection.
     */
    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) throws NetworkCommand.BadSessionException {
    }

    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createResult(response);
    }

    @NonNull
    protected CommandResult createResult(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        // Nothing is parsed from the response; success is carried only by the status from the
        // processor below.
        return new CommandResult();
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(NetworkCommand.Response resp, ProtocolAnnotation.ApiFactory protocol, NetworkCommand.ResponseDelegate delegate) {
        return new NetworkResponseProcessor(resp, delegate) {
            @Override
            public CommandStatus<?> process() {
                CommandStatus<?> commandStatus;
                // Only 200 counts as success; for example, 201 or 204 yields ERROR.
                switch (getResponse().getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        commandStatus = new CommandStatus.OK<>();
                        break;
                    default:
                        commandStatus = new CommandStatus.ERROR<>();
                        break;
                }
                return commandStatus;
            }
        };
    }

    public UploadRadarEventsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected boolean needPlatformParams() {
        // Matches needPlatformParams = false in the class annotation.
        return false;
    }

    public static class Params extends BaseParams {

        /**
         * Fixed client identifier, sent as query parameter p on every request.
         */
        @Param(method = HttpMethod.GET, name = "p")
        private static final String CLIENT = "androidmail";

        @Param(method = HttpMethod.GET, name = "email")
        private final String mEmail;

        /**
         * The JSON array text built in the constructor, sent in the POST body as batch.
         */
        @Param(method = HttpMethod.POST, name = "batch")
        private final String mEvents;

        public Params(String email, Collection<RadarEvent> events) {
            super(null);
            mEmail = email;
            mEvents = getBatchArray(events);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Equality and hashCode use the email and the serialized batch string, so two Params
            // with the same email and identical JSON text compare equal.
            return mEmail.equals(params.mEmail) && mEvents.equals(params.mEvents);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mEmail.hashCode();
            result = 31 * result + mEvents.hashCode();
            return result;
        }

        /**
         * The array order follows the collection's iteration order.
         */
        private String getBatchArray(Collection<RadarEvent> events) {
            JSONArray batch = new JSONArray();
            for (RadarEvent event : events) {
                batch.put(eventToJson(event));
            }
            return batch.toString();
        }

        /**
         * Example: an event named open with params {folder: inbox} becomes
         * {"t":"open","v":"0","dwh":{"folder":"inbox"}}; v is always the string 0.
         */
        private JSONObject eventToJson(RadarEvent event) {
            JSONObject json = new JSONObject();
            try {
                json.put("t", event.getName());
                json.put("v", "0");

                JSONObject params = new JSONObject();
                for (Map.Entry<String, String> item : event.getParams().entrySet()) {
                    params.put(item.getKey(), item.getValue());
                }
                json.put("dwh", params);
            } catch (JSONException e) {
                log.e("error while transforming to json", e);
            }
            return json;
        }
    }

}
