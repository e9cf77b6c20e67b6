/*
 * Builds a multipart POST body from the annotated POST params and the attachment's stream, sends
 * it with a Content-Type header that matches that body, and reports the running byte count through
 * a wrapping output stream. buildRequestEntity makes the body. writeEntity puts the body's
 * Content-Type on the connection before the base class writes it. getOutputStream wraps the base
 * stream so each array write is counted. onPostExecuteRequest turns the JSON reply into an
 * UploadResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Uploads one attachment for a message being composed through the new API, as a multipart form
 * (the folder the message is kept in as "folder", the file as "file"); the bytes written so far go
 * to the observer, and the result carries the server's id of the file.
 */
@UrlPath(segments = {"api", "v1", "messages", "attaches", "upload"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logLevel = Level.D, logTag = "TornadoUploadRequest")
public class TornadoUploadRequest extends PostServerRequest<TornadoUploadRequest.Params, TornadoUploadRequest.UploadResult> {

    // May be null; the bytes are then still counted but nothing is reported.
    private final ProgressObserver<Float> mProgressObserver;

    public TornadoUploadRequest(Context context, Params params, ProgressObserver<Float> progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    public MailAttacheEntry getAttachEntry() {
        return getParams().mEntry;
    }

    @Override
    protected HttpEntity buildRequestEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Every POST param, here the folder, becomes a UTF-8 text part ahead of the file part.
        for (NameValuePair param : getPostParams()) {
            builder.addTextBody(param.getName(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
        }
        // The stream is opened here, blocking, but read only when the entity is written, so the
        // entity can be sent once. ContentType.create needs a bare MIME type; a blank type, or one
        // containing ';' or ',', makes it throw IllegalArgumentException.
        builder.addBinaryBody("file", getAttachEntry().getInputStreamBlocking(getContext()),
                ContentType.create(getAttachEntry().getContentType()), getAttachEntry().getFullName());
        return builder.build();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // The multipart entity picks its own boundary, and this header must carry that same
        // boundary for the server to split the parts. It is set before the base write because a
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
                // Writes the whole slice at once rather than using FilterOutputStream's
                // byte-by-byte default, then adds its length. For example, after writes of 8192
                // and 4096 bytes the observer gets 8192.0 and then 12288.0. The count includes
                // boundaries and text parts, so it ends above the file size.
                out.write(b, off, len);
                mWritten += len;
                if (mProgressObserver != null) {
                    mProgressObserver.updateProgress((float) mWritten);
                }
            }
        };
    }

    @Override
    protected UploadResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // Expects {"body": {"id": ...}}. A missing body or id, or text that is not a JSON
            // object, raises JSONException, which is passed on as PostExecuteException.
            return new UploadResult(new JSONObject(response.getText()).getJSONObject("body").getString("id"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class UploadResult {

        private final String mFileId;

        UploadResult(String fileId) {
            mFileId = fileId;
        }

        public String getFileId() {
            return mFileId;
        }
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "folder")
        private final String mFolder;

        private final MailAttacheEntry mEntry;

        public Params(MailboxContext mailboxContext, String folder, MailAttacheEntry entry) {
            super(mailboxContext);
            mFolder = folder;
            mEntry = entry;
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers the base params and the entry, and the folder takes no part;
            // hashCode uses the same two parts, so equal params hash alike.
            return super.equals(o) && mEntry.equals(((Params) o).mEntry);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mEntry.hashCode();
        }
    }
}
