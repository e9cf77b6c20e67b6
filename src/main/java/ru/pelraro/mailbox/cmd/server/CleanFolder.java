/*
 * Asks the server to empty one mail folder by POSTing a form to the clearfolder path over the
 * legacy protocol. Params supplies two fixed form fields and the folder id. The connection gets a
 * Referer header before the base preparation runs. The custom delegate reads the JSON reply and
 * turns it into OK or ERROR. On OK the result is an empty CommandResult from createResult, which
 * both the delegate and onPostExecuteRequest use.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "clearfolder"})
@ProtocolAnnotation(protocol = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logLevel = Level.I, logTag = "CleanFolder")
public class CleanFolder extends PostServerRequest {

    private static final Log LOG = Log.getLog(CleanFolder.class);

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createCustomDelegate();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        return createResult(resp);
    }

    // Form body for the request: ajax_call and func_name are the same for every instance and only
    // the folder id varies, so equality and hashing add just that id to the base fields.
    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "ajax_call")
        private static final String AJAX_CALL = "1";

        @Param(method = HttpMethod.POST, name = "func_name")
        private static final String FUNC_NAME = "clear_folder";

        @Param(method = HttpMethod.POST, name = "folder")
        private final long mFolderId;

        public Params(MailboxContext context, long folderId) {
            super(context);
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mFolderId != params.mFolderId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit id into an int by XOR of its halves; an id of 5 gives 5, so the
            // hash is 31 times the base hash plus 5.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }

    public CleanFolder(Context context, Params params)
    {
        super(context, params);
    }

    @Override
    protected void onPrepareConnection(final HttpURLConnection conn) throws NetworkCommand.BadSessionException, IOException {
        conn.addRequestProperty("Referer", getContext().getString(R.string.request_header_referer_url));
        super.onPrepareConnection(conn);
    }

    protected ServerCommandBase<Params, CommandResult>.ServerDelegate createCustomDelegate() {
        return new DefaultDelegate() {

            @Override
            protected CommandStatus<?> onResponseOk(NetworkCommand.Response resp) {
                CommandStatus<?> result;
                try {
                    // The reply must be a JSON array whose third element, index 2, is the status
                    // object; a shorter array or a non-object there throws JSONException and
                    // yields ERROR.
                    JSONArray array = new JSONArray(resp.getText());
                    JSONObject statusItem = array.getJSONObject(2);
                    // isNull is true both for a JSON null and for a missing key, so {"Error":
                    // null} or {} gives OK, while {"Error": "x"} gives ERROR carrying "x".
                    String error = statusItem.isNull("Error") ? null : statusItem.getString("Error");
                    result = (error == null) ? new CommandStatus.OK<>(createResult(resp)) : new CommandStatus.ERROR<>(error);
                } catch (JSONException e) {
                    result = new CommandStatus.ERROR<>(e);
                } catch (NetworkCommand.PostExecuteException e) {
                    result = new CommandStatus.ERROR<>(e);
                }
                return result;
            }
        };
    }

    protected CommandResult createResult(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        return new CommandResult();
    }
}
