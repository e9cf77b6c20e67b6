/*
 * Produces a scaled thumbnail Bitmap for one media item and stores it in an optional MediaSource
 * cache. loadThumbnail picks the VIDEO source when the item has a duration and IMAGE otherwise,
 * then tries an existing thumbnail file found through that source's ThumbnailQuery. When no usable
 * file exists, it asks SystemThumbnailGenerator for one and decodes the original image or the
 * video's mini thumbnail instead. Sample factors come from getInSampleSize, which keeps doubling
 * while the image still covers the target and then while the memory limit is exceeded. Decoded
 * bitmaps pass through the optional BitmapTransformer before being wrapped with their orientation
 * and cached.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import ru.pelraro.filemanager.MediaSource;
import ru.pelraro.filemanager.drawable.LoadedBitmap;
import ru.pelraro.filemanager.loaders.BitmapTransformer;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BitmapLoader")
public class BitmapLoader {

    private final static Log log = Log.getLog(BitmapLoader.class);

    /**
     * Static, so every BitmapLoader shares this one generator.
     */
    private static final SystemThumbnailGenerator thumbnailGenerator = new SystemThumbnailGenerator();
    private final Context context;
    @Nullable
    private MediaSource cache;
    @Nullable
    private BitmapTransformer transformer;

    public BitmapLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCache(MediaSource cache) {
        this.cache = cache;
    }

    public void setTransformer(@Nullable BitmapTransformer transformer) {
        this.transformer = transformer;
    }

    @Nullable
    public BitmapDrawable getDrawable(ThumbnailInfo thumbnailInfo) {
        // Never decodes anything; with no cache set it returns null.
        return cache != null ? cache.getCachedDrawable(thumbnailInfo.getMediaId()) : null;
    }

    @Nullable
    public Bitmap loadThumbnail(ThumbnailInfo thumbnailInfo, int width, int height, long memLimit) {
        Bitmap thumb = null;
        try {
            final ContentResolver cr = context.getContentResolver();
            final ThumbnailSource thumbSource
                    = thumbnailInfo.getDuration() != null ? ThumbnailSource.VIDEO : ThumbnailSource.IMAGE;
            final String filePath = thumbSource.queryFilePath(cr, thumbnailInfo.getMediaId());
            if (!TextUtils.isEmpty(filePath)) { // путь к файлу прочитался из БД thumbnails
                final BitmapFactory.Options options
                        = thumbSource.createBitmapOptionsFromThumbnail(filePath, width, height, memLimit, cache);
                // The bounds-only decode filled in the MIME type and size, so a BMP too large for
                // the free heap is skipped and thumb stays null.
                if (isDecodable(options)) {
                    thumb = BitmapFactory.decodeFile(filePath, options);
                }
            } else { // в БД thumbnails нет превьюхи
                // Generation is requested first, but the decode below still reads the source file
                // or the system video thumbnail, not a stored thumbnail path.
                ensureSystemThumbnail(context, thumbnailInfo);

                final BitmapFactory.Options options;
                // Known positive dimensions avoid opening the source file just to measure it;
                // otherwise the source is bounds-decoded, and for VIDEO that step returns plain
                // options.
                if (hasDimensions(thumbnailInfo)) {
                    options = thumbSource.createBitmapOptionsFromThumbnail(
                            thumbnailInfo.getDimensions(), width, height, memLimit, cache);
                } else {
                    options = thumbSource.createBitmapOptionsFromSource(
                            thumbnailInfo.getUri().getPath(), width, height, memLimit, cache);
                }

                // For VIDEO the options go unused: the system mini thumbnail is fetched and scaled
                // instead.
                thumb = thumbSource.createThumbnail(context, thumbnailInfo, options, width, height, memLimit);
            }

            // The transform runs before caching, so the cache holds the transformed bitmap; a null
            // thumb is handed to the transformer as well.
            thumb = transform(thumb, width, height);
            thumb = cacheBitmap(thumbnailInfo, thumb);
        } catch (Exception e) {
            log.d("error decoding bitmap", e); // чтобы исключения, возникшие в момент декодирования одной картинки
            // не мешали декодировать следующие
        }
        return thumb;
    }

    private Bitmap transform(Bitmap bitmap, int width, int height) {
        return transformer != null ? transformer.transform(bitmap, width, height) : bitmap;
    }

    private void ensureSystemThumbnail(Context context, ThumbnailInfo thumbnailInfo) {
        thumbnailGenerator.generate(context, thumbnailInfo);
    }

    private boolean hasDimensions(ThumbnailInfo info) {
        final Point dimens = info.getDimensions();
        return dimens != null && dimens.x > 0 && dimens.y > 0;
    }

    private Bitmap cacheBitmap(ThumbnailInfo thumbnailInfo, @Nullable Bitmap bitmap) {
        if (bitmap != null && cache != null) {
            // The orientation is stored next to the bitmap in LoadedBitmap; the pixels are not
            // rotated here.
            final LoadedBitmap lb = new LoadedBitmap(context.getResources(), bitmap, thumbnailInfo.getOrientation());
            cache.put(thumbnailInfo.getMediaId(), lb);
        }
        return bitmap;
    }

    public static boolean isDecodable(final Options options) {
        return isSupportedMime(options) || fitsInMemory(options);
    }

    private static boolean fitsInMemory(final Options options) {
        // Allows about a quarter of the heap headroom at 4 bytes per pixel: with 64 MiB free,
        // 67,108,864 * 0.25 / 4 = 4,194,304 pixels, so a 2048x2048 image just fits.
        return (long) (getFreeMemory() * 0.25F) / 4L >= (long) options.outWidth * options.outHeight;
    }

    private static long getFreeMemory() {
        // Counts only how far the heap may still grow; free space inside the already allocated
        // heap is not included.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
    }

    // BMP images are decoded only when they fit in memory
    private static boolean isSupportedMime(final Options options) {
        return !"image/bmp".equals(options.outMimeType);
    }

    public static int getImageOrientation(ContentResolver cr, long imageId) {
        Cursor cursor = null;
        int result = 0;
        try {
            cursor = Images.Media.query(cr, Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.ORIENTATION}, "_id=" + String.valueOf(imageId), null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            }
        }
        finally {
            // Reached even when the query or the read throws, so the cursor is always released
            // before the exception propagates.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    enum ThumbnailSource {

        IMAGE {
            @Override
            public Bitmap createThumbnail(Context context, ThumbnailInfo thumbnailInfo, Options options, int width,
                                          int height, long memLimit) {
                final long s = System.currentTimeMillis();
                // Decodes the original file with the prepared sample factor and any reuse bitmap;
                // the measured time is only logged.
                final Bitmap bitmap = BitmapFactory.decodeFile(thumbnailInfo.getUri().getPath(), options);
                final long e = System.currentTimeMillis();
                log.i("decode speed " +(e-s));
                return bitmap;
            }

            @Override
            ThumbnailQuery getThumbnailQuery(ContentResolver cr) {
                return new ThumbnailQueries.ImageThumbnailQuery(cr);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String uri, int minW, int minH, long memLimit,
                                                                       MediaSource cache) {
                // Images measure their source file exactly as they measure a thumbnail file.
                return createBitmapOptionsFromThumbnail(uri, minW, minH, memLimit, cache);
            }
        },
        VIDEO {
            @Override
            Bitmap createThumbnail(Context context, ThumbnailInfo thumbnailInfo, Options options, int width, int height,
                                   long memLimit) {
                return createVideoThumbnail(context, thumbnailInfo.getMediaId(), width, height, memLimit);
            }

            @Override
            ThumbnailQuery getThumbnailQuery(ContentResolver cr) {
                return new ThumbnailQueries.VideoThumbnailQuery(cr);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String uri, int minW, int minH, long memLimit,
                                                                       MediaSource cache) {
                // Returns plain options, which VIDEO.createThumbnail never reads.
                return new BitmapFactory.Options();
            }

            private Bitmap createVideoThumbnail(Context context, long mediaId, int width, int height, long memLimit) {
                final Bitmap uninitialized = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        mediaId, Thumbnails.MINI_KIND, null);
                return getScaledBitmap(width, height, memLimit, uninitialized);
            }
        };

        @Nullable
        Bitmap getScaledBitmap(int width, int height, long memLimit, @Nullable Bitmap bitmap) {
            final Bitmap createdBitmap;
            if (bitmap == null) {
                createdBitmap = null;
            } else {
                final int origWidth = bitmap.getWidth();
                final int origHeight = bitmap.getHeight();
                // The power-of-two factor is used as a plain divisor: a 512x384 mini thumbnail
                // with a 128x128 target and memLimit 0 gives factor 2 and a 256x192 result.
                final float scale = getInSampleSize(width, height, origWidth, origHeight, memLimit);
                createdBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(origWidth / scale),
                        Math.round(origHeight / scale), true);
            }
            return createdBitmap;
        }

        private String queryFilePath(ContentResolver cr, long mediaId) {
            String filePath = null;
            final Cursor cursor = getThumbnailQuery(cr).query(mediaId);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only the first row's first column is read; the path is kept only if that
                        // file exists and is non-empty, otherwise null sends the caller to
                        // generation.
                        String oldFilePath = cursor.getString(0);
                        if (!TextUtils.isEmpty(oldFilePath)) {
                            File oldFile = new File(oldFilePath);
                            if (oldFile.exists() && oldFile.length() > 0) {
                                filePath = oldFilePath;
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return filePath;
        }

        abstract Bitmap createThumbnail(Context context, ThumbnailInfo thumbnailInfo, Options options, int width,
                                        int height, long memLimit);

        abstract ThumbnailQuery getThumbnailQuery(ContentResolver cr);

        abstract public Options createBitmapOptionsFromSource(String uri, int minW, int minH, long memLimit, MediaSource cache);

        public Options createBitmapOptionsFromThumbnail(String filePath, int destW, int destH, long memLimit,
                                                        MediaSource cache) {
            final Options options = new Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills in size and MIME type and
            // allocates no pixels.
            BitmapFactory.decodeFile(filePath, options);
            final int height = options.outHeight;
            options.inSampleSize = getInSampleSize(destW, destH, options.outWidth, height, memLimit);
            applyReusableBitmap(options, cache);
            // Switched back so that the same options, now carrying inSampleSize and any inBitmap,
            // decode real pixels.
            options.inJustDecodeBounds = false;
            return options;
        }

        public Options createBitmapOptionsFromThumbnail(Point dimens, int destW, int destH, long memLimit,
                                                        MediaSource cache) {
            final Options options = new Options();
            options.inSampleSize = getInSampleSize(destW, destH, dimens.x, dimens.y, memLimit);
            // Filled in by hand because no bounds decode happens here, so getBitmapForReuse sees
            // the size it would see after one.
            options.outWidth = dimens.x;
            options.outHeight = dimens.y;
            applyReusableBitmap(options, cache);
            return options;
        }

        private void applyReusableBitmap(Options options, MediaSource cache) {
            if (cache != null) {
                // Set whenever a cache exists, since BitmapFactory can later reuse a decoded
                // bitmap through inBitmap only if it is mutable.
                options.inMutable = true;
                Bitmap result = cache.getBitmapForReuse(options);
                if (result != null) {
                    options.inBitmap = result;
                    log.d("inBitmap!!");
                }
            }
        }

        public int getInSampleSize(int destW, int destH, int imgW, int imgH, long memLimit) {
            int initSize = 1;
            if (imgH > destH || imgW > destW) {
                // The loop compares width with destW and height with destH. It doubles while the
                // next size still meets both bounds. For a 4000x3000 image and a 500x500 target,
                // it stops at 4 (1000x750).
                while (imgW / (initSize * 2) >= destW && imgH / (initSize * 2) >= destH) {
                    initSize *= 2;
                }
            }
            return computeSampleSize(imgW, imgH, initSize, memLimit);
        }

        private int computeSampleSize(final int width, final int height, final int start, long memLimit) {
            int roundedSize = start;
            // A memLimit of 0 or less means no limit. Example: 4000x3000 starting at 4 with a
            // 2,000,000 limit needs 3,000,000 bytes at 4 and 750,000 at 8, so 8 is returned.
            while (estimateMemory(width, height, roundedSize) > memLimit && memLimit > 0) {
                roundedSize *= 2;
            }
            return roundedSize;
        }

        private long estimateMemory(final int width, final int height, final int sampleSize) {
            // Integer division by the squared factor truncates before the result is multiplied by
            // 4 bytes per pixel.
            return height * width / (sampleSize * sampleSize) * 4L;
        }
    }
}
