/*
 * Opens a cloud upload with a request carrying only the base account params. It then reads
 * cloud_id and cloud_url from the JSON body of the answer into a CloudData holder. That url is the
 * value AddToCloudBundle takes as its cloud_url field.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Opens an upload of attachments to the account's cloud: the server names the upload (its cloud
 * id) and the link at which the uploaded files will be shared.
 */
@UrlPath(segments = {"api", "v1", "cloud", "init"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "AppServices", logLevel = Level.D)
public class AppServices extends BaseServerCommand<BaseParams, AppServices.CloudData> {

    public AppServices(Context context, MailboxContext mailboxContext) {
        super(context, new BaseParams(mailboxContext));
    }

    @Override
    protected CloudData parseStatus(JSONObject response) throws PostExecuteException {
        // Both keys are required. A missing body, cloud_id or cloud_url raises JSONException,
        // which is rethrown as PostExecuteException, so the command fails rather than returning a
        // half-filled CloudData.
        try {
            JSONObject body = response.getJSONObject("body");
            return new CloudData(body.getString("cloud_id"), body.getString("cloud_url"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Immutable holder of the two strings parsed from the answer.
    public static class CloudData {

        private final String mCloudId;
        private final String mCloudUrl;

        public CloudData(String cloudId, String cloudUrl) {
            mCloudId = cloudId;
            mCloudUrl = cloudUrl;
        }

        public String getCloudId() {
            return mCloudId;
        }

        public String getCloudUrl() {
            return mCloudUrl;
        }
    }
}
