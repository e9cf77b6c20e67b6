package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Fetches the bytes of one image for the image worker, and after a successful download tells how
 * long the image stays fresh (expiry date, max age, etag) and whether it came from the address
 * book.
 */
public interface AvatarLoader {

    DownloadResult downloadToStream(ImageRequest request, Context context, int width, int height);

    @Nullable
    Date getExpiredDate();

    boolean isLocalAvatar();

    long getMaxAge();

    @Nullable
    String getEtag();

    /**
     * What a download gave: whether it succeeded, the stream to decode and, for downloads saved
     * to a file, that file.
     */
    class DownloadResult {

        private final boolean mOk;
        @Nullable
        private final InputStream mStream;
        @Nullable
        private final File mFile;

        public DownloadResult(boolean ok, @Nullable InputStream stream) {
            this(ok, stream, null);
        }

        public DownloadResult(boolean ok, @Nullable InputStream stream, @Nullable File file) {
            mOk = ok;
            mStream = stream;
            mFile = file;
        }

        public static DownloadResult failed() {
            return new DownloadResult(false, null, null);
        }

        public boolean isOk() {
            return mOk;
        }

        @Nullable
        public InputStream getStream() {
            return mStream;
        }

        @Nullable
        public File getFile() {
            return mFile;
        }
    }
}
