/*
 * Opens the entry's stream, skips to the offset, and wraps the rest as the single multipart part
 * "file". cloud_id, hash, offset and size go in the query string, so the body has no text parts.
 * The header is taken from the built entity so its boundary matches. The wrapping stream reports
 * the bytes of this request only, counted from the offset rather than from the start of the file.
 * The reply text is returned unparsed.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Uploads a file to the cloud from the given offset on (the part the cloud has not got yet),
 * telling the observer how many bytes went so far.
 */
@UrlPath(segments = {"api", "v1", "cloud", "upload"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "UploadCloudRequest", logLevel = Level.D)
public class UploadCloudRequest extends PostServerRequest<UploadCloudRequest.Params, Object> {

    private final ProgressObserver<Float> mProgressObserver;

    public UploadCloudRequest(Context context, Params params, ProgressObserver<Float> progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    @Override
    protected HttpEntity buildRequestEntity() throws IOException {
        Params params = getParams();
        InputStream in = params.mEntry.getInputStreamBlocking(getContext());
        long skipped = 0;
        // InputStream.skip may move fewer bytes than asked, so the loop repeats until the offset
        // is reached. With offset 10000 and skips of 4096 and 5904, the loop ends at 10000. An
        // offset of 0 skips nothing.
        while (skipped < params.mStartFrom) {
            long step = in.skip(params.mStartFrom - skipped);
            // No progress means the end of the stream came first; without this check the loop
            // would never end.
            if (step <= 0) {
                throw new IOException("file shorter than " + params.mStartFrom);
            }
            skipped += step;
        }
        return MultipartEntityBuilder.create()
                .addBinaryBody("file", in, ContentType.create(params.mEntry.getContentType()), params.getFullName())
                .build();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // Copies the entity's Content-Type, boundary included, before the base write, since a
        // connected HttpURLConnection rejects new request properties.
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        super.writeEntity(connection, entity);
    }

    @Override
    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return new FilterOutputStream(super.getOutputStream(connection)) {
            private long mWritten;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Counts from the offset: when resuming at 10000, a first write of 8192 bytes
                // reports 8192.0, not 18192.0.
                out.write(b, off, len);
                mWritten += len;
                if (mProgressObserver != null) {
                    mProgressObserver.updateProgress((float) mWritten);
                }
            }
        };
    }

    @Override
    protected Object onPostExecuteRequest(Response response) {
        // The body is handed back as raw text.
        return response.getText();
    }

    /**
     * The cloud has no part of the file yet.
     */
    public static class CHUNK_NOT_FOUND<T> extends CommandStatus<T> {
    }

    public static class Params extends BaseParams {

        /**
         * These params are GET params, so they go in the URL rather than in the multipart body.
         */
        @Param(method = HttpMethod.GET, name = "cloud_id")
        private final String mCloudId;
        @Param(method = HttpMethod.GET, name = "hash")
        private final String mHash;
        @Param(method = HttpMethod.GET, name = "offset")
        private final long mStartFrom;
        @Param(method = HttpMethod.GET, name = "size")
        private final long mSize;
        private final MailAttacheEntry mEntry;

        public Params(MailboxContext mailboxContext, String cloudId, MailAttacheEntry entry, String hash, long startFrom, long size) {
            super(mailboxContext);
            mCloudId = cloudId;
            mEntry = entry;
            mHash = hash;
            mStartFrom = startFrom;
            mSize = size;
        }

        public String getFullName() {
            return mEntry.getFullName();
        }
    }
}
