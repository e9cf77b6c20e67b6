/*
 * Posts one uploaded file to the cloud bundle endpoint of the mail API, so that it joins the files
 * shared under a cloud link. The request's name, hash, size and cloud_url POST fields come from
 * the Params fields. The reply's text is returned unparsed as the result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Puts an uploaded file (by its cloud hash and size) under its name into the files shared at the
 * upload's cloud link.
 */
@UrlPath(segments = {"api", "v1", "cloud", "bundle"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "AddToCloudBundle", logLevel = Level.D)
public class AddToCloudBundle extends PostServerRequest<AddToCloudBundle.Params, Object> {

    public AddToCloudBundle(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) {
        // The body is neither checked nor parsed here; callers receive the raw response text.
        return response.getText();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "name")
        private final String mFullName;
        @Param(method = HttpMethod.POST, name = "hash")
        private final String mHash;
        @Param(method = HttpMethod.POST, name = "size")
        private final long mSize;
        /**
         * Expects the cloud_url that AppServices parsed when the upload was opened, tying this
         * file to that upload's shared link.
         */
        @Param(method = HttpMethod.POST, name = "cloud_url")
        private final String mCloudUrl;

        public Params(MailboxContext mailboxContext, String fullName, String hash, long size, String cloudUrl) {
            super(mailboxContext);
            mFullName = fullName;
            mHash = hash;
            mSize = size;
            mCloudUrl = cloudUrl;
        }
    }
}
