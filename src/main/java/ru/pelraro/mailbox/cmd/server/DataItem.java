/*
 * Builds a multipart POST body and streams it while counting bytes. buildRequestEntity adds every
 * POST param as a UTF-8 text part, then calls addFormParts for the subclass's own parts.
 * writeEntity sets the multipart Content-Type and writes the entity through a counting stream that
 * calls onProgress after each chunk. The observers are held here for subclasses to notify.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;

/**
 * A POST whose body is multipart form data: the POST params as text parts, then the parts the
 * subclass adds. While the body is written the subclass learns of each chunk sent, to report
 * progress to the command's observers.
 */
@ProtocolAnnotation(protocol = "LEGACY", factory = CommandApiFactories.ApiInterfaceFactory.class)
public abstract class DataItem<P extends BaseParams> extends PostServerRequest<P, Object> implements ObservableCommand<Object> {

    /**
     * Copy-on-write, so observers may be added or removed while notifyObservers walks the list.
     */
    private final List<ProgressObserver<Object>> mObservers = new CopyOnWriteArrayList<>();

    public DataItem(Context context, P params) {
        super(context, params);
    }

    /**
     * Adds the parts of the body after the POST params.
     */
    protected abstract void addFormParts(MultipartEntityBuilder builder) throws IOException;

    /**
     * A chunk of the body was sent.
     */
    protected void onProgress(long chunkSize, long bytesUploaded, long totalBytes) {
    }

    @Override
    protected HttpEntity buildRequestEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (NameValuePair param : getPostParams()) {
            // Every param becomes a text/plain part in UTF-8, so values with non-ASCII characters
            // keep them.
            builder.addTextBody(param.getName(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
        }
        addFormParts(builder);
        return builder.build();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, final HttpEntity entity) throws IOException {
        // The entity's own Content-Type carries the multipart boundary the server needs to split
        // the parts.
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        // This may be negative when the entity cannot tell its length; it is passed to onProgress
        // unchanged.
        final long total = entity.getContentLength();
        OutputStream out = new FilterOutputStream(getOutputStream(connection)) {
            private long mUploaded;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Passes the whole array to the wrapped stream, which FilterOutputStream would
                // otherwise write byte by byte. A 3000-byte body sent as 1024, 1024 and 952 bytes
                // gives onProgress(1024, 1024, 3000), then (1024, 2048, 3000), then (952, 3000,
                // 3000).
                out.write(b, off, len);
                mUploaded += len;
                onProgress(len, mUploaded, total);
            }
        };
        try {
            entity.writeTo(out);
        } finally {
            // Flushed and closed even when writing fails.
            out.flush();
            out.close();
        }
    }

    @Override
    public void addObserver(ProgressObserver<Object> observer) {
        mObservers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<Object> observer) {
        mObservers.remove(observer);
    }

    @Override
    public List<ProgressObserver<Object>> getObservers() {
        return mObservers;
    }

    @Override
    public void notifyObservers(Object progress) {
        for (ProgressObserver<Object> observer : mObservers) {
            observer.updateProgress(progress);
        }
    }
}
