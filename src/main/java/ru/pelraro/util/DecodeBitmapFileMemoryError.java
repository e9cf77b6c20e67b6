package ru.pelraro.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

import ru.pelraro.utils.MemoryUtils;

/**
 * Out of memory while decoding a bitmap file, with what it takes to tell why: the file, its size
 * and the memory there was. Decoding code has no Context, so it throws a {@link HolderException}
 * with a {@link Builder}, and the command that has one builds this error from it.
 */
public class DecodeBitmapFileMemoryError extends OutOfMemoryError {

    private static final long serialVersionUID = 1L;

    private DecodeBitmapFileMemoryError(String message, OutOfMemoryError cause) {
        super(message);
        initCause(cause);
    }

    public static class Builder {

        private final String mPath;
        private final OutOfMemoryError mCause;

        public Builder(String path, OutOfMemoryError cause) {
            mPath = path;
            mCause = cause;
        }

        public DecodeBitmapFileMemoryError build(Context context) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String message = "Cannot decode " + mPath + " (" + new File(mPath).length() + " bytes): available heap "
                    + MemoryUtils.getAvailableMemory() + " bytes, memory class " + manager.getMemoryClass() + " MB";
            return new DecodeBitmapFileMemoryError(message, mCause);
        }
    }

    /**
     * Carries the builder out of the decoding code.
     */
    public static class HolderException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final transient Builder mBuilder;

        public HolderException(Builder builder) {
            super(builder.mCause);
            mBuilder = builder;
        }

        public Builder getBuilder() {
            return mBuilder;
        }
    }
}
