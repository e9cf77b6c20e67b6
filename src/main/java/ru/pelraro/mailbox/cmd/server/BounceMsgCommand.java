/*
 * Runs the base send-mail command against the protocol path cgi-bin/bouncemsg, changing only how a
 * successful response is read. getCustomDelegate hands back the delegate that createDelegate
 * builds, and its onResponseOk picks the result from the third element of the JSON array in the
 * response.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;

@ProtocolAnnotation(value = {"cgi-bin", "bouncemsg"})
public class BounceMsgCommand extends BaseSendMailCommand {

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    public BounceMsgCommand(Context context, SendMailParameters params) {
        super(context, params);
    }

    @Override
    protected CommandDelegateBase<SendMailParameters, CommandResult>.BaseDelegate createDelegate() {
        return new ResponseDelegate() {
            @Override
            protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
                CommandStatus<?> status;
                try {
                    JSONArray ja = new JSONArray(response.getText());
                    // Element 2 decides the shape. If the array has fewer than three elements, a
                    // JSONException is thrown and caught below as an ERROR.
                    Object jo = ja.get(2);
                    if (jo instanceof JSONObject) {
                        // An object in the third slot is left to the base delegate's normal
                        // handling.
                        status = super.onResponseOk(response);
                    } else if (jo instanceof JSONArray) {
                        // Only the first entry of the nested array is checked. An empty nested
                        // array throws a JSONException and ends as an ERROR. For example, [a, b,
                        // [{"status":"SEND"}]] yields OK.
                        JSONObject val = ja.getJSONArray(2).getJSONObject(0);
                        String sendStatus = val.getString("status");
                        if ("SEND".equals(sendStatus)) {
                            status = new CommandStatus.OK<>(parseResult(response));
                        } else {
                            // Any status other than "SEND" gives an ERROR carrying the entry's
                            // JSON text.
                            status = new CommandStatus.ERROR<>(val.toString());
                        }
                    } else {
                        status = new CommandStatus.ERROR<>("Unknown response " + response.getText());
                    }
                } catch (NetworkCommand.PostExecuteException e) {
                    status = new CommandStatus.ERROR<>(e);
                } catch (JSONException e) {
                    status = new CommandStatus.ERROR<>(e);
                }
                return status;
            }
        };
    }


}
