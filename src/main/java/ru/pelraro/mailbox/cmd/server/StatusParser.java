/*
 * Turns a JSON error body into a CommandStatus. findKey picks the first key that mentions
 * message_id_last, folder or id, and parseStatusByKey reads that key's object and passes it to the
 * message, thread or folder parser. A null body or one with no matching key gives BAD_REQUEST, and
 * a matching key whose value is not a JSON object gives ERROR.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadTornadoDelegateUtil")
public class StatusParser {

    private static final Log log = Log.getLog(StatusParser.class);

    public static CommandStatus parseStatus(JSONObject response) {
        return response != null ? parseStatusByKey(findKey(response), response) : new CommandStatus.BAD_REQUEST();
    }

    private static CommandStatus parseStatusByKey(String key, JSONObject response) {
        if (key != null) {
            try {
                JSONObject errorObject = response.getJSONObject(key);
                // message_id_last is tested before id because such keys also contain id and would
                // otherwise be read as thread errors.
                if (key.contains("message_id_last")) {
                    return parseMessageError(errorObject);
                } else if (key.contains("id")) {
                    return parseThreadError(errorObject);
                } else if (key.contains("folder")) {
                    return parseFolderError(errorObject);
                }
            } catch (JSONException e) {
                log.e(e.toString());
                return new CommandStatus.ERROR(e);
            }
        }
        // Reached when no key matched; the whole response is kept in the status.
        return new CommandStatus.BAD_REQUEST(response);

    }

    public static String findKey(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.contains("message_id_last") || key.contains("folder") || key.contains("id")) {
                return key;
            }
        }
        return null;
    }

    private static CommandStatus parseThreadError(JSONObject errorObject) {
        CommandStatus error;
        String errorType = errorObject.optString("error");
        String threadId = errorObject.optString("value");
        // For example {"error":"not_exists","value":"42"} gives THREAD_NOT_EXIST for thread 42,
        // and "invalid" gives INVALID_THREAD; any other error string gives a plain BAD_REQUEST.
        switch (errorType) {
            case "not_exists":
                error = new MailCommandStatus.THREAD_NOT_EXIST(threadId);
                break;
            case "invalid":
                error = new MailCommandStatus.INVALID_THREAD(threadId);
                break;
            default:
                error = new CommandStatus.BAD_REQUEST<>();
                break;
        }
        return error;
    }

    private static CommandStatus parseFolderError(JSONObject errorObject) {
        String errorType = errorObject.optString("error");
        // Every folder error becomes BAD_REQUEST that carries the raw error string.
        return new CommandStatus.BAD_REQUEST<String>(errorType);
    }

    private static CommandStatus parseMessageError(JSONObject errorObject) {
        CommandStatus error;
        String errorType = errorObject.optString("error");
        // Only not_exists carries the message ID; malformed keeps the error text, and anything
        // else gives an empty BAD_REQUEST.
        switch (errorType) {
            case "not_exists":
                String messageId = errorObject.optString("value");
                error = new MailCommandStatus.MESSAGE_NOT_IN_THREAD(messageId);
                break;
            case  "malformed":
                error = new CommandStatus.BAD_REQUEST(errorType);
                break;
            default:
                error = new CommandStatus.BAD_REQUEST();
                break;
        }
        return error;
    }
}
