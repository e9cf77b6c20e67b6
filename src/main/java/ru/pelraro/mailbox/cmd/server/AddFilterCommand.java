package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Creates a mail filter on the server: mail from the given senders goes to the given folder and
 * is marked read when asked. The result is the new filter's id; a server refusing more filters
 * gives ERROR with the data "over_limit".
 */
@UrlPath(segments = {"api", "v1", "filters", "add"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "AddFilterCommand", logLevel = Level.D)
public class AddFilterCommand extends PostServerRequest<AddFilterCommand.Params, AddFilterCommand.Result> {

    public AddFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            return new Result(new JSONObject(response.getText()).getJSONObject("body").getString("id"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new ErrorDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                // {"<field>": {"error": "<code>"}}: the first field's code is the error's data
                if (error != null) {
                    for (Iterator<String> keys = error.keys(); keys.hasNext(); ) {
                        JSONObject field = error.optJSONObject(keys.next());
                        if (field != null && field.has("error")) {
                            return new CommandStatus.ERROR<Object>(field.optString("error"));
                        }
                    }
                }
                return super.onBadRequest(error);
            }
        };
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "from", type = Param.Type.COLLECTION)
        private final List<String> mFroms;
        @Param(method = HttpMethod.POST, name = "folder")
        private final long mFolderId;
        @Param(method = HttpMethod.POST, name = "read")
        private final boolean mMarkAsRead;
        @Param(method = HttpMethod.POST, name = "apply_to", type = Param.Type.COLLECTION)
        private final Long[] mFoldersToApply;

        public Params(MailboxContext mailboxContext, FilterParameters filterParameters) {
            super(mailboxContext);
            mFroms = filterParameters.getFroms();
            mFolderId = filterParameters.getMoveFolderId();
            mMarkAsRead = filterParameters.isMarkAsRead();
            mFoldersToApply = filterParameters.getFoldersToApply();
        }
    }

    /**
     * The id of the filter the server created or changed.
     */
    public static class Result {

        private final String mId;

        public Result(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
