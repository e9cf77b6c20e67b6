package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the commands that talk to the mail service for an account: it knows the account login,
 * the token type of the command's API type, and gives the response delegates of the two reply
 * formats (the new API's {"status": n, ...} object and the legacy ["tag", "status", payload]
 * array).
 */
public abstract class CommandDelegateBase<P, T> extends NetworkCommand<P, T> {

    public CommandDelegateBase(Context context, P params) {
        super(context, params);
    }

    public CommandDelegateBase(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * @return the login of the account the request is made for, or null when it needs none
     */
    @Nullable
    public String getLogin() {
        return null;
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
     * Base of the delegates of mail commands: a locked folder gives FOLDER_ACCESS_DENIED.
     */
    public abstract class Delegate extends ResponseDelegate {

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.FOLDER_ACCESS_DENIED<Object>();
        }
    }

    /**
     * New API replies: the status is the numeric "status" of the reply object.
     */
    public class DefaultDelegate extends Delegate {

        @Override
        protected String getResponseStatusImpl(String content) {
            try {
                return new JSONObject(content).getString("status");
            } catch (JSONException e) {
                return String.valueOf(java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Legacy replies: the status is the string at index 1 of the reply array.
     */
    public class DefaultCallback extends Delegate {

        @Override
        protected String getResponseStatusImpl(String content) {
            try {
                return new JSONArray(content).getString(1);
            } catch (JSONException e) {
                return LegacyResponseProcessor.STATUS_ERROR;
            }
        }
    }
}
