package ru.pelraro.util.bitmapfun.upgrade;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Closing streams of the image cache without letting a failed close end the caller.
 */
@LogConfig(logLevel = Level.D, logTag = "StreamUtils")
public final class StreamUtils {

    private static final Log LOG = Log.getLog(StreamUtils.class);

    /**
     * Told about a file of the disk cache that is finished with.
     */
    public interface FileCallback {

        void onFileReady(File file);
    }

    private StreamUtils() {
    }

    /**
     * Closes the stream; a failure is logged.
     */
    public static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.e("Cannot close stream", e);
        }
    }

    /**
     * Closes the stream if there is one; a failure is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do: the stream is dropped either way
            }
        }
    }
}
