/*
 * Follows three steps. The POST params become UTF-8 text parts ahead of the file part. The
 * Content-Type header is copied from the built entity so that it names the entity's boundary. A
 * wrapping stream counts every array write. The reply is a JSON array whose third element holds
 * the id, and that id is written back onto the attachment entry the params hold, so the caller's
 * entry object changes.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Uploads one attachment of a message being composed to cgi-bin/attach_upload2 as a multipart
 * form (the message's compose id in "message", the file in "file"). The bytes written so far
 * (a Float) go to the observer; the server's id of the file is set on the entry and returned.
 */
@LogConfig(logLevel = Level.D, logTag = "UploadAttachmentCmd")
@UrlPath(segments = {"cgi-bin", "attach_upload2"})
@HostConfig(name = "attach", defaultScheme = com.my.mail.R.string.auth_default_scheme, defaultHost = com.my.mail.R.string.auth_default_host)
@Authorization(type = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
public class UploadAttachmentCmd extends PostServerRequest<UploadAttachmentCmd.Params, String> {

    // May be null, and then nothing is reported.
    private final ProgressObserver<Float> mProgressObserver;

    public UploadAttachmentCmd(Context context, Params params, ProgressObserver progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    public MailAttacheEntry getAttach() {
        return getParams().mAttach;
    }

    @Override
    protected HttpEntity buildRequestEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Each POST param of Params becomes a UTF-8 text part placed before the file.
        for (NameValuePair param : getPostParams()) {
            builder.addTextBody(param.getName(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
        }
        // Opened here, blocking, and read only when the entity is written, so the entity can be
        // sent once. The MIME type must be non-blank and free of parameters, or ContentType.create
        // throws.
        InputStream file = getAttach().getInputStreamBlocking(getContext());
        builder.addBinaryBody("file", file, ContentType.create(getAttach().getContentType()), getAttach().getFullName());
        return builder.build();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // Must come before the base write, because a connected HttpURLConnection rejects new
        // request properties; the value carries the boundary the body was built with.
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        super.writeEntity(connection, entity);
    }

    @Override
    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return new FilterOutputStream(super.getOutputStream(connection)) {
            private long mWritten;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the slice in one call instead of byte by byte, then adds its length;
                // writes of 8192 and 4096 bytes report 8192.0 and then 12288.0.
                out.write(b, off, len);
                mWritten += len;
                if (mProgressObserver != null) {
                    mProgressObserver.updateProgress((float) mWritten);
                }
            }
        };
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // For example, a reply of [x, y, {"id": "f1"}] gives "f1". Fewer than three elements,
            // a third element that is not an object, or a missing id raises JSONException, which
            // is wrapped below.
            String fileId = new JSONArray(response.getText()).getJSONObject(2).getString("id");
            // Stored on the shared entry before returning, so the caller's entry holds the server
            // id even if the result is dropped.
            getAttach().setFileId(fileId);
            return fileId;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "message")
        private final String mMessageId;

        @Param(method = HttpMethod.POST, name = "ajax_call")
        private static final String AJAX_CALL = "1";

        private final MailAttacheEntry mAttach;

        public Params(MailboxContext mailboxContext, String messageId, MailAttacheEntry attach) {
            super(mailboxContext);
            mMessageId = messageId;
            mAttach = attach;
        }

        @Override
        public boolean equals(Object o) {
            // String.valueOf lets null message ids compare without NullPointerException. hashCode
            // uses only the base and the entry, so equal params still hash alike.
            return super.equals(o) && mAttach.equals(((Params) o).mAttach)
                    && String.valueOf(mMessageId).equals(String.valueOf(((Params) o).mMessageId));
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mAttach.hashCode();
        }
    }
}
