/*
 * Sends a composed mail as a POST to the `cgi-bin/sentmsg` path and turns the server's JSON reply
 * into a command status. `getCustomDelegate` hands the reply to the delegate from
 * `createDelegate`, which defaults to `ResponseDelegate`. That delegate reads element 2 of the
 * reply array and maps it to one of three outcomes: a security-image challenge, a server error
 * text, or success built by `buildResult`. Subclasses can override `createDelegate` and
 * `buildResult` to change parsing or the success payload.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiBinding(name = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@ServerCommandMarker
@LogConfig(logTag = "SendMessage", logLevel = Level.I)
@UrlPath(pathSegments = {"cgi-bin", "sentmsg"})
public class BaseSendMailCommand extends PostServerRequest {

    private static final Log LOG = Log.getLog(BaseSendMailCommand.class);

    public BaseSendMailCommand(Context context, SendMailParameters request) {
        super(context, request);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    // Subclasses override this to swap in their own delegate; `getCustomDelegate` and the traffic
    // listener both obtain their delegate through it.
    protected CommandDelegateBase<SendMailParameters, CommandResult>.BaseDelegate createDelegate() {
        return new ResponseDelegate();
    }

    // Default result is an empty `CommandResult` whatever the response holds. It is used both by
    // `onPostExecuteRequest` and by the OK branch of the delegate, so an override changes both
    // paths.
    protected CommandResult buildResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new CommandResult();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return buildResult(response);
    }

    @NonNull
    @Override
    protected CommandDelegateBase.TrafficListener onCreateTrafficListener(Context context) {
        // Each traffic report is forwarded as is to `addTraffic` on a delegate from
        // `createDelegate`.
        return new CommandDelegateBase.TrafficListener(context) {
            @Override
            public void onTrafficUsed(long l) {
                createDelegate().addTraffic(l);
            }
        };
    }

    class ResponseDelegate extends CommandDelegateBase<SendMailParameters, CommandResult>.DefaultDelegate {

        ResponseDelegate() {
        }

        @SuppressWarnings("unchecked")
        @Override
        protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
            CommandStatus<?> status;
            try {
                // the third element of the response array carries the send status
                JSONObject result = new JSONArray(response.getText()).getJSONObject(2);
                // The security-image check comes first, so a reply carrying both a non-zero
                // `ShowSecurityImage` and an `Error` text yields `NO_AUTH`. The `has` guards keep
                // an absent key from throwing.
                if (result.has("ShowSecurityImage") && result.getInt("ShowSecurityImage") != 0) {
                    status = new CommandStatus.NO_AUTH(BaseSendMailCommand.this.getNoAuthInfo());
                } else if (result.has("Error") && !TextUtils.isEmpty(result.getString("Error"))) {
                    status = new CommandStatus.SIMPLE_ERROR(result.getString("Error"));
                } else {
                    status = new CommandStatus.OK(BaseSendMailCommand.this.buildResult(response));
                }
            } catch (NetworkCommand.PostExecuteException e) {
                status = new CommandStatus.ERROR(e);
            } catch (JSONException e) {
                status = new CommandStatus.ERROR(e);
            }
            return status;
        }
    }

}
