package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks how much of a file (by its cloud hash) the cloud already has, so an upload can resume; a
 * file the cloud has never seen gives {@link UploadCloudRequest.CHUNK_NOT_FOUND}. The reply may
 * name another cloud id for the upload.
 */
@UrlPath(segments = {"api", "v1", "cloud", "info"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "GetCloudAttachmentInfo", logLevel = Level.D)
public class GetCloudAttachmentInfo extends BaseServerCommand<GetCloudAttachmentInfo.Params, GetCloudAttachmentInfo.Info> {

    public GetCloudAttachmentInfo(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Info parseStatus(JSONObject response) throws PostExecuteException {
        try {
            JSONObject body = response.getJSONObject("body");
            return new Info(body.getLong("uploaded"), body.has("cloud_id") ? body.getString("cloud_id") : null);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return new ErrorDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                JSONObject hash = error != null ? error.optJSONObject("hash") : null;
                if (hash != null && "not_exists".equals(hash.optString("error"))) {
                    return new UploadCloudRequest.CHUNK_NOT_FOUND<Object>();
                }
                return super.onBadRequest(error);
            }
        };
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.GET, name = "hash")
        private final String mHash;
        @Param(method = HttpMethod.GET, name = "cloud_id")
        private final String mCloudId;

        public Params(MailboxContext mailboxContext, String hash, String cloudId) {
            super(mailboxContext);
            mHash = hash;
            mCloudId = cloudId;
        }
    }

    public static class Info {

        private final long mUploadedSize;
        private final String mCloudId;

        public Info(long uploadedSize, String cloudId) {
            mUploadedSize = uploadedSize;
            mCloudId = cloudId;
        }

        public long getUploadedSize() {
            return mUploadedSize;
        }

        /**
         * The cloud id to go on with, or null to keep the one the upload has.
         */
        public String getCloudId() {
            return mCloudId;
        }
    }
}
