/*
 * Base for network commands sent as HTTP POST with a form body that, by default, is built as UTF-8
 * from the command's params. The connection is set to POST with output enabled and caching off,
 * and then the body is written to it. The host provider is wrapped so that request signing covers
 * the URL together with the same POST parameters. The parameters are parsed once and cached, so
 * the signed values and the default body come from one list.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.entity.PostParamsEntity;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.HostProviderInfo;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.UriWithExtraParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PostRequest")
public abstract class PostRequest<P, T> extends BaseCommand<P, T> {

    private static final Log LOG = Log.getLog(PostRequest.class);

    protected PostRequest(Context context, P params) {
        super(context, params);
    }

    protected PostRequest(Context context, P params, CommandCallback callback) {
        super(context, params, callback);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("NETWORK");
    }

    @Override
    protected CommandCallback getHostProvider() {
        return new PostParamsHostProvider(super.getHostProvider());
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws NetworkCommand.BadSessionException, IOException {
        super.onPrepareConnection(connection);
        // An IOException thrown while setting the method or writing the body is logged here and
        // does not reach the caller.
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            HttpEntity requestBody = onPrepareRequestBody();
            encodeRequestBody(connection, requestBody);
        } catch (IOException e) {
            LOG.e("IOException", e);
        }

    }

    /**
     * Subclasses may override this to send a different body; signing still uses getPostParams.
     */
    protected HttpEntity onPrepareRequestBody() throws IOException {
        return new PostParamsEntity(getPostParams(), "UTF-8");
    }

    protected void encodeRequestBody(HttpURLConnection connection, HttpEntity requestBody)
            throws IOException {
        // In the finally block the stream is flushed and closed even if writeTo throws; if
        // getOutputStream itself fails, there is nothing to close.
        OutputStream outputStream = null;
        try {
            outputStream = getOutputStream(connection);
            requestBody.writeTo(outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    /**
     * Filled on the first getPostParams call; later calls return the same list without parsing the
     * params again.
     */
    private List<NameValuePair> mPostParams;

    protected List<NameValuePair> getPostParams() {
        if (mPostParams == null) {
            mPostParams = HttpMethod.parsePostParams(getParams());
        }
        return mPostParams;
    }

    /**
     * Delegates everything to the wrapped provider except signing.
     */
    private class PostParamsHostProvider implements CommandCallback {

        private CommandCallback delegate;

        PostParamsHostProvider(CommandCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public Uri.Builder getUrlBuilder() {
            return delegate.getUrlBuilder();
        }

        @Override
        public String getUserAgent() {
            return delegate.getUserAgent();
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder builder) {
            delegate.getPlatformSpecificParams(builder);
        }

        /**
         * The source passed in is not used; a new one is built from the builder's current URI plus
         * the cached POST params.
         */
        @Override
        public void sign(Uri.Builder builder, SignatureSource source) {
            // The signature covers both the URL and the POST body parameters.
            delegate.sign(builder, new UriWithExtraParams(builder.build(), getPostParams()));
        }
    }

    /**
     * Ignores the resolver and, like getHostProvider, wraps the superclass's provider, so the
     * wrapper is applied only once.
     */
    @Override
    protected CommandCallback createHostProvider(HostProviderInfo resolver) {
        return new PostParamsHostProvider(super.getHostProvider());
    }

    /**
     * Always null for this class and for subclasses that do not override it.
     */
    @Override
    public AuthFailureInfo getNoAuthInfo() {
        return null;
    }
}
