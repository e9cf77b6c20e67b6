/*
 * Posts the ids of the given attachments and a target folder to the cloud save endpoint. It then
 * maps the ids listed under body.saved back onto the Attach objects the caller passed in. Params
 * keeps the full Attach copies for that mapping and sends only their ids. A bad-request reply
 * whose cloud error is "overquota" becomes ERROR_CLOUD_IS_FULL, and any other error goes to the
 * default ErrorDelegate handling.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Saves a message's attachments into a folder of the account's cloud storage. The result names
 * that folder and the attachments that were saved (fewer than asked when the cloud filled up on
 * the way); a cloud with room for none of them gives ERROR_CLOUD_IS_FULL.
 */
@UrlPath(segments = {"api", "v1", "messages", "attaches", "cloud"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SaveAttachmentsToCloudCommand", logLevel = Level.D)
public class SaveAttachmentsToCloudCommand extends PostServerRequest<SaveAttachmentsToCloudCommand.Params, SaveAttachmentsToCloudCommand.Result> {

    public SaveAttachmentsToCloudCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            JSONArray saved = body.getJSONArray("saved");
            // A set makes each lookup below a constant-time check and absorbs ids the server
            // repeats.
            Set<String> savedIds = new HashSet<>();
            for (int i = 0; i < saved.length(); i++) {
                savedIds.add(saved.getString(i));
            }
            List<Attach> savedAttaches = new ArrayList<>();
            // Walking the request's attachments rather than the reply keeps the caller's order and
            // drops ids that were never asked for. For example, asking for a, b, c with saved [c,
            // a, z] yields [a, c].
            for (Attach attach : getParams().mAttaches) {
                if (savedIds.contains(attach.getId())) {
                    savedAttaches.add(attach);
                }
            }
            // The folder is taken from the reply, not from the params, so the result names the
            // folder the server reports.
            return new Result(body.getString("folder"), savedAttaches);
        } catch (JSONException e) {
            // A missing body, saved array or folder key, or a wrong value type, fails the whole
            // result as a PostExecuteException.
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new ErrorDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                // The error may be null or may lack a cloud object; both cases fall through to the
                // default bad-request handling.
                JSONObject cloud = error != null ? error.optJSONObject("cloud") : null;
                if (cloud != null && "overquota".equals(cloud.optString("error"))) {
                    return new MailCommandStatus.ERROR_CLOUD_IS_FULL<Object>();
                }
                return super.onBadRequest(error);
            }
        };
    }

    public static class Params extends BaseParams {

        private final Collection<Attach> mAttaches;
        @Param(method = HttpMethod.POST, name = "ids", type = Param.Type.COLLECTION)
        private final List<String> mAttachIds = new ArrayList<>();
        @Param(method = HttpMethod.POST, name = "folder")
        private final String mFolder;

        public Params(MailboxContext mailboxContext, Collection<Attach> attaches, String folder) {
            super(mailboxContext);
            // The collection is copied, so later changes made by the caller cannot alter what
            // onPostExecuteRequest matches against.
            mAttaches = new ArrayList<>(attaches);
            for (Attach attach : attaches) {
                mAttachIds.add(attach.getId());
            }
            mFolder = folder;
        }
    }

    /**
     * The cloud folder the attachments went to and those of them that were saved.
     */
    public static class Result {

        private final String mFolder;
        private final List<Attach> mSavedAttaches;

        public Result(String folder, List<Attach> savedAttaches) {
            mFolder = folder;
            mSavedAttaches = savedAttaches;
        }

        public String getFolder() {
            return mFolder;
        }

        public List<Attach> getSavedAttaches() {
            return mSavedAttaches;
        }
    }
}
