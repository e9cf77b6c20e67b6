package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Image sizing helpers: bounds, sample sizes, EXIF rotation, and scaling an image down into a
 * JPEG file in the cache directory.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageResizeUtils")
public class ImageResizeUtils {

    private static final Log LOG = Log.getLog(ImageResizeUtils.class);

    private static final int JPEG_QUALITY = 90;
    /**
     * Images whose shorter side is below this are refused as too small.
     */
    private static final int MIN_IMAGE_SIDE = 100;

    public enum Status {
        COMPRESSED,
        NO_NEED_COMPRESS,
        IMAGE_SIZE_TOO_SMALL,
        CANT_OPEN_SOURCE_FILE,
        CANT_SAVE_RESULT
    }

    private ImageResizeUtils() {
    }

    /**
     * Reads only the image's width and height; both stay -1 when the source cannot be decoded.
     */
    public static BitmapFactory.Options decodeBounds(InputStreamWrapper source, Context context) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream = source.openInputStream(context);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            closeQuietly(stream);
        }
        return options;
    }

    /**
     * The largest power of two that keeps the sampled size at or above the target.
     */
    public static int calculateInSampleSize(int originSize, int targetSize) {
        int sampleSize = 1;
        while (targetSize > 0 && originSize / (sampleSize * 2) >= targetSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Degrees to turn the image saved in the file by; 0 for no file.
     */
    public static int readImageInfo(@Nullable File file) {
        return getRotation(file == null ? null : file.getPath());
    }

    /**
     * Degrees to turn the image by, from the file's EXIF orientation; 0 for no file.
     */
    public static int getRotation(@Nullable String filePath) {
        if (filePath == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LOG.w("Cannot read the orientation of " + filePath, e);
            return 0;
        }
    }

    /**
     * Scales the bitmap so its longer side is at most maxSize, then divides it by sampleSize,
     * turns it by rotation degrees and writes it as a JPEG file; returns the file's path.
     */
    public static String resize(Bitmap bitmap, Context context, int maxSize, int rotation, int sampleSize) throws IOException {
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale = (longerSide > maxSize ? (float) maxSize / longerSide : 1f) / Math.max(1, sampleSize);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = File.createTempFile("resized", ".jpg", context.getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot compress the image into " + file);
            }
        } finally {
            out.close();
            if (result != bitmap) {
                result.recycle();
            }
        }
        return file.getAbsolutePath();
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            LOG.w("Cannot close the image stream", e);
        }
    }

    /**
     * Brings one image within a maximum size, keeping the result's path.
     */
    public static class Resizer {

        private final InputStreamWrapper source;
        private String resultPath;

        public Resizer(InputStreamWrapper source) {
            this.source = source;
        }

        public Status resize(Context context, int maxSize) {
            BitmapFactory.Options bounds;
            try {
                bounds = decodeBounds(source, context);
            } catch (FileNotFoundException e) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            if (Math.min(bounds.outWidth, bounds.outHeight) < MIN_IMAGE_SIDE) {
                return Status.IMAGE_SIZE_TOO_SMALL;
            }
            int rotation = getRotation(source.getFilePath());
            if (Math.max(bounds.outWidth, bounds.outHeight) <= maxSize && rotation == 0) {
                return Status.NO_NEED_COMPRESS;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(Math.max(bounds.outWidth, bounds.outHeight), maxSize);
            try {
                InputStream stream = source.openInputStream(context);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                } finally {
                    closeQuietly(stream);
                }
                if (bitmap == null) {
                    return Status.CANT_OPEN_SOURCE_FILE;
                }
                resultPath = ImageResizeUtils.resize(bitmap, context, maxSize, rotation, 1);
                bitmap.recycle();
                return Status.COMPRESSED;
            } catch (FileNotFoundException e) {
                return Status.CANT_OPEN_SOURCE_FILE;
            } catch (IOException e) {
                LOG.e("Cannot save the resized image", e);
                return Status.CANT_SAVE_RESULT;
            }
        }

        @Nullable
        public String getResultPath() {
            return resultPath;
        }
    }
}
