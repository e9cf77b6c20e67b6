package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.helpers.HelperCondition;
import ru.pelraro.helpers.HelperRecord;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells the server what happened to a helper (hint) of the account: switched on or off, shown,
 * closed; only what the condition says is sent. The result is the helper's state as the server
 * keeps it now.
 */
@UrlPath(segments = {"api", "v1", "helpers", "save"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SaveHelperOnServerCommand", logLevel = Level.D)
public class SaveHelperOnServerCommand extends PostServerRequest<SaveHelperOnServerCommand.Params, HelperRecord> {

    public SaveHelperOnServerCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected HelperRecord onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            int id = getParams().mId;
            for (HelperRecord record : LoadHelpersOnServerCommand.parseHelpers(new JSONObject(response.getText()))) {
                if (record.getId() == id) {
                    return record;
                }
            }
            throw new PostExecuteException("helper " + id + " missing from the reply");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id")
        private final int mId;
        /**
         * Each is null, and so not sent, when the condition does not say it.
         */
        @Param(method = HttpMethod.POST, name = "enabled")
        private final Boolean mEnabled;
        @Param(method = HttpMethod.POST, name = "show")
        private final Boolean mShow;
        @Param(method = HttpMethod.POST, name = "close")
        private final Boolean mClose;

        public Params(MailboxContext mailboxContext, HelperCondition condition) {
            super(mailboxContext);
            mId = condition.getId();
            mEnabled = condition.hasEnabled() ? condition.isEnabled() : null;
            mShow = condition.hasShow() ? condition.isShow() : null;
            mClose = condition.hasClose() ? condition.isClose() : null;
        }
    }
}
