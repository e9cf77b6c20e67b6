package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.pelraro.util.analytics.SessionTracker;

/**
 * Base of the commands that talk to the mail service for an account: it knows the account login,
 * the token type of the command's API type, and gives the response delegates of the two reply
 * formats (the new API's {"status": n, ...} object and the legacy ["tag", "status", payload]
 * array), under the names its subclasses use for them.
 */
public abstract class CommandDelegateBase<P, T> extends NetworkCommand<P, T> {

    private MessageIdCallback mTrafficListener;

    public CommandDelegateBase(Context context, P params) {
        super(context, params);
    }

    public CommandDelegateBase(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * @return the login of the account the request is made for (the one its params name), or
     *         null when it needs none
     */
    @Nullable
    public String getLogin() {
        return getParams() instanceof AccountParams ? ((AccountParams) getParams()).getLogin() : null;
    }

    /**
     * Params of a request made for an account: the command signs in as that account.
     */
    public interface AccountParams {

        @Nullable
        String getLogin();
    }

    /**
     * @return the account token type the command's API type asks for
     */
    public String getTokenType() {
        return getApiInterface().getTokenType();
    }

    @Override
    public AuthFailureInfo getNoAuthInfo() {
        return new AuthFailureInfo(getLogin(), getClass().getAnnotation(ProtocolAnnotation.class), getLogin());
    }

    /**
     * The bytes the request sends and receives are counted for the session's traffic report when
     * the command makes a listener for them.
     */
    @Override
    protected MessageIdCallback getTrafficListener() {
        if (mTrafficListener == null) {
            mTrafficListener = onCreateTrafficListener(getContext());
        }
        return mTrafficListener;
    }

    /**
     * @return the listener that counts this command's traffic, or null when it is not counted
     */
    @Nullable
    protected TrafficListener onCreateTrafficListener(Context context) {
        return null;
    }

    /**
     * Adds the bytes a request sent and received to the session's API traffic; subclasses learn
     * of the sent bytes through {@link #onTrafficUsed(long)}.
     */
    public static class TrafficListener implements MessageIdCallback {

        private final Context mContext;

        public TrafficListener(Context context) {
            mContext = context;
        }

        @Override
        public void onMessageIdAdded(long bytesSent) {
            SessionTracker.from(mContext).addApiTxBytes(bytesSent);
            onTrafficUsed(bytesSent);
        }

        @Override
        public void onMessageIdRemoved(long bytesReceived) {
            SessionTracker.from(mContext).addApiRxBytes(bytesReceived);
        }

        public void onTrafficUsed(long bytesSent) {
        }
    }

    /**
     * Base of the delegates of mail commands. The status is read from either reply format: the
     * string at index 1 of a legacy ["tag", status, payload] array, or the numeric "status" of a
     * new API object; an unreadable reply gives the legacy "Error" status, which both response
     * processors treat as an error. A locked folder gives FOLDER_ACCESS_DENIED.
     */
    public abstract class Delegate extends ResponseDelegate {

        @Override
        protected String getResponseStatusImpl(String content) {
            try {
                Object reply = new JSONTokener(content).nextValue();
                if (reply instanceof JSONArray) {
                    return ((JSONArray) reply).getString(1);
                }
                if (reply instanceof JSONObject) {
                    return ((JSONObject) reply).getString("status");
                }
            } catch (JSONException e) {
                // not JSON: reported as an error below
            }
            return LegacyResponseProcessor.STATUS_ERROR;
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.FOLDER_ACCESS_DENIED<Object>();
        }

        /**
         * @return the command's result made from the reply
         */
        protected T parseResult(Response response) throws PostExecuteException {
            return onPostExecuteRequest(response);
        }

        /**
         * Counts bytes sent for a message being sent in the session's traffic report.
         */
        public void addTraffic(long bytesSent) {
            SessionTracker.from(getContext()).addApiTxSendBytes(bytesSent);
        }
    }

    /**
     * Named by commands as the type of their custom delegate.
     */
    public abstract class BaseDelegate extends Delegate {
    }

    public abstract class StatusDelegate extends BaseDelegate {
    }

    public abstract class ResponseHandler extends StatusDelegate {
    }

    /**
     * The delegate of the commands' API types, and the one subclasses extend under the names
     * below.
     */
    public class ServerDelegate extends ResponseHandler {
    }

    public class DefaultDelegate extends ServerDelegate {
    }

    public class DefaultCallback extends DefaultDelegate {
    }

    public class ErrorDelegate extends DefaultDelegate {
    }

    public class DefaultStatusDelegate extends DefaultDelegate {
    }

    public class DefaultResponseHandler extends DefaultDelegate {
    }
}
