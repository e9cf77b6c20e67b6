/*
 * Uploads the avatar as a multipart POST: buildRequestEntity adds each post param as a UTF-8 text
 * part and the file as the "avatar" part. writeEntity puts the entity's own Content-Type on the
 * connection before writing, and getOutputStream wraps the connection stream to count bytes for
 * the observer. The reply body is not read; reaching onPostExecuteRequest gives OK.
 */
package ru.pelraro.mailbox.cmd.server;

import com.my.mail.R;

import android.content.Context;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Uploads an image file as the account's avatar (multipart form, the image in "avatar"). The bytes
 * sent so far go to the observer as a {@link Progress}.
 */
@UrlPath(segments = {"api", "v1", "user", "avatar"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ChangeAvatarCommand", logLevel = Level.D)
public class ChangeAvatarCommand extends PostServerRequest<ChangeAvatarCommand.Params, CommandStatus<?>> {

    private final ProgressObserver<Progress> mProgressObserver;

    public ChangeAvatarCommand(Context context, Params params, ProgressObserver<Progress> progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    @Override
    protected HttpEntity buildRequestEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (NameValuePair param : getPostParams()) {
            builder.addTextBody(param.getName(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
        }
        File file = new File(getParams().getFilePath());
        // The part is labelled image/jpeg whatever the file holds, and carries the file's own
        // name.
        builder.addBinaryBody("avatar", file, ContentType.create("image/jpeg"), file.getName());
        return builder.build();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // The multipart Content-Type carries the boundary the builder chose; the server needs it
        // to split the parts.
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        super.writeEntity(connection, entity);
    }

    @Override
    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        // Total is the file size only, while the body also holds the text parts and part headers,
        // so the count passes total before the body ends: a 100000-byte file in a 100600-byte body
        // reports 100000 of 100000 for its last 600 bytes.
        final long total = new File(getParams().getFilePath()).length();
        return new FilterOutputStream(super.getOutputStream(connection)) {
            private long mWritten;

            // Writing the whole range at once avoids FilterOutputStream's byte-by-byte default;
            // bytes sent through write(int) pass on without a report.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                mWritten += len;
                // The observer may be null; bytes are still counted.
                if (mProgressObserver != null) {
                    mProgressObserver.updateProgress(new Progress(Math.min(mWritten, total), total));
                }
            }
        };
    }

    @Override
    protected CommandStatus<?> onPostExecuteRequest(Response response) {
        return new CommandStatus.OK<>();
    }

    /**
     * Why the server or the app refused an avatar image.
     */
    public enum DetailErrorCode {
        /**
         * Each code maps to the string resource shown to the user.
         */
        PHOTO_TOO_SMALL(R.string.avatar_error_photo_too_small),
        UNKNOWN_FORMAT(R.string.avatar_error_unknown_format),
        AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED(R.string.avatar_error_size_limit_exceeded);

        private final int resId;

        DetailErrorCode(int resId) {
            this.resId = resId;
        }

        /**
         * The message shown to the user for this error.
         */
        public int getResId() {
            return resId;
        }
    }

    /**
     * Bytes of the image sent so far out of its size.
     */
    public static class Progress {

        private final long current;
        private final long total;

        public Progress(long current, long total) {
            this.current = current;
            this.total = total;
        }

        public long getCurrent() {
            return current;
        }

        /**
         * Same value as getCurrent.
         */
        public long getProgress() {
            return current;
        }

        public long getTotal() {
            return total;
        }
    }

    public static class Params extends BaseParams {

        /**
         * Read twice: for the "avatar" part and for the progress total.
         */
        private final String filePath;

        public Params(MailboxContext mailboxContext, String filePath) {
            super(mailboxContext);
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
