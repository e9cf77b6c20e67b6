/*
 * Caches decoded images in two layers. Memory is an LruCache of drawables sized in bytes, plus a
 * side map holding the date each key goes stale; a key's date is cleared whenever the LRU drops
 * that key. Disk keeps one PNG per key, named by a hash of the key, and one provider row per file
 * with its path, source and freshness. Reads go through that row, so a file without a row is never
 * returned and cleanup drops it. Files leave through fileRemoved, which hands them to a listener
 * when one is set and deletes them otherwise.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The memory and disk cache of an {@link ImageWorker}. Memory holds drawables by key with the date
 * they go stale; disk holds one PNG file per key in the configured directory, described by a row of
 * {@link ImageCacheProvider}.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageCache")
public class ImageCache implements BitmapCache {

    private static final Log LOG = Log.getLog(ImageCache.class);

    private final CacheConfig config;
    private final LruCache<String, BitmapDrawable> memory;
    /**
     * Null dates are allowed, so a null from getExpiredDate means either no date or no entry. The
     * map is guarded by its own monitor because the LRU's removal callback edits it too.
     */
    private final Map<String, Date> expiredDates = new HashMap<>();
    /**
     * When set, this listener receives the files the cache drops, and they are not deleted here.
     */
    @Nullable
    private StreamUtils.FileCallback fileRemovedListener;

    public ImageCache(CacheConfig config) {
        this.config = config;
        // The capacity is config.getMemorySize(), measured in the unit sizeOf returns, which is
        // bytes.
        memory = new LruCache<String, BitmapDrawable>(config.getMemorySize()) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // A drawable without a bitmap still counts as 1, so it takes part in eviction.
                return bitmap == null ? 1 : bitmap.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // A null new value means the key left the cache through eviction, remove or
                // evictAll, not that it was replaced. Only then is its date dropped; on
                // replacement, put writes the new date right after.
                if (newValue == null) {
                    synchronized (expiredDates) {
                        expiredDates.remove(key);
                    }
                }
            }
        };
    }

    /**
     * Told of every disk file the cache no longer needs, to delete it.
     */
    public void setFileRemovedListener(@Nullable StreamUtils.FileCallback listener) {
        fileRemovedListener = listener;
    }

    @Nullable
    public BitmapDrawable getFromMemory(String key) {
        return memory.get(key);
    }

    public void put(String key, BitmapDrawable drawable, @Nullable Date expiredDate) {
        // Both maps change under one lock, so a reader never pairs the new drawable with the old
        // date. The memory put may evict other keys, and their callback takes the same lock again
        // on this thread.
        synchronized (expiredDates) {
            memory.put(key, drawable);
            expiredDates.put(key, expiredDate);
        }
    }

    /**
     * Drops only the memory entry; its date goes through entryRemoved, and the disk row and file
     * stay.
     */
    public void remove(String key) {
        memory.remove(key);
    }

    /**
     * The date the memory entry of the key goes stale; null when unknown.
     */
    @Nullable
    public Date getExpiredDate(String key) {
        synchronized (expiredDates) {
            return expiredDates.get(key);
        }
    }

    /**
     * Bytes held in memory.
     */
    public long size() {
        // The sum of sizeOf over the entries: bitmap bytes, plus 1 for each drawable without a
        // bitmap.
        return memory.size();
    }

    public void clearCache() {
        clearMemory();
    }

    @Override
    public void init(Context context) {
        File dir = config.getDiskDir();
        // A directory that cannot be made is only logged here. Later writes into it fail in
        // putBitmap and are logged there.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.w("cannot create disk cache " + dir);
        }
    }

    /**
     * Files are written as they are put, so only the files no row describes are left to drop.
     */
    @Override
    public void flush(Context context) {
        cleanup(context);
    }

    @Nullable
    @Override
    public Entry get(String key) {
        // The item URI matches a row by key or by file path.
        ImageRequest info = readRow(key);
        if (info == null || info.getPath() == null) {
            return null;
        }
        File file = new File(info.getPath());
        // The file is decoded at full size, without sampling. A missing or undecodable file yields
        // null, the same as no entry.
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            return null;
        }
        // The entry counts as expired only for network images that are not local avatars, and then
        // only when the stored date is missing or not after now. For example, invalidateEntry
        // stores 0, which is in the past.
        return new CachedLoadResult(bitmap, null, info.isExpiryEnabled() && ImageRequest.isExpired(info.getExpiredDate()));
    }

    @Override
    public void putBitmap(ImageRequest request, BitmapDrawable bitmap, Context context, @Nullable File source) {
        // The file name is a hash of the key, so a second put for the same key overwrites the same
        // file.
        File file = new File(config.getDiskDir(), request.getFileName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LOG.e("cannot store " + request, e);
            // On a write failure no row is inserted, so any partial file has no row and cleanup
            // later drops it.
            return;
        } finally {
            StreamUtils.closeQuietly(out);
        }
        // The row is inserted only after the stream is written and closed. The provider replaces
        // any earlier row with the same key.
        ContentValues values = new ContentValues();
        values.put(ImageCacheProvider.COLUMN_KEY, request.getKey());
        values.put(ImageRequest.COLUMN_PATH, file.getAbsolutePath());
        values.put(ImageRequest.COLUMN_URL, request.getUrl());
        values.put(ImageRequest.COLUMN_ACCOUNT, request.getAccount());
        values.put(ImageRequest.COLUMN_AVATAR_EMAIL, request.getAvatarEmail());
        Date expiredDate = request.getExpiredDate();
        // The date is stored as epoch milliseconds. A null date stays null, which get later treats
        // as expired.
        values.put(ImageRequest.COLUMN_EXPIRED_DATE, expiredDate == null ? null : expiredDate.getTime());
        values.put(ImageRequest.COLUMN_ETAG, request.getEtag());
        values.put(ImageRequest.COLUMN_LOCAL_AVATAR, request.isLocalAvatar() ? 1 : 0);
        values.put(ImageRequest.COLUMN_MAX_AGE, request.getMaxAge());
        config.getContext().getContentResolver().insert(ImageRequest.CONTENT_URI, values);
    }

    @Override
    public void removeEntry(ImageRequest request) {
        remove(request.getKey());
        // Deletes the row by key. The file is handed on only when the request carries a path, as
        // one read through fromCursor does.
        request.release(config.getContext());
        if (request.getPath() != null) {
            fileRemoved(new File(request.getPath()));
        }
    }

    @Override
    public void invalidateEntry(ImageRequest request) {
        remove(request.getKey());
        ContentValues values = new ContentValues();
        // The row and file stay, but the date becomes 0, so get still returns the image, flagged
        // expired when expiry applies to it.
        values.put(ImageRequest.COLUMN_EXPIRED_DATE, 0L);
        config.getContext().getContentResolver().update(itemUri(request.getKey()), values, null, null);
    }

    @Override
    public boolean deleteFile(String path) {
        // The item URI also matches the path column, so this drops the row that points at the
        // file. Returns true when the file is gone afterwards, whether it was deleted now or was
        // already absent.
        config.getContext().getContentResolver().delete(itemUri(path), null, null);
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    @Override
    public void cleanup() {
        cleanup(config.getContext());
    }

    @Override
    public void clearMemory() {
        memory.evictAll();
    }

    @Override
    public void clearDisk() {
        // Rows go first, so no row is left describing a file removed below.
        config.getContext().getContentResolver().delete(ImageRequest.CONTENT_URI, null, null);
        File[] files = config.getDiskDir().listFiles();
        if (files != null) {
            for (File file : files) {
                fileRemoved(file);
            }
        }
    }

    private void cleanup(Context context) {
        // Holds the paths that have a row. Files are compared by absolute path, the form putBitmap
        // stores.
        Set<String> described = new HashSet<>();
        Cursor cursor = context.getContentResolver().query(ImageRequest.CONTENT_URI,
                new String[]{ImageRequest.COLUMN_PATH}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    described.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        File[] files = config.getDiskDir().listFiles();
        if (files != null) {
            // Every file in the directory without a row is dropped, including files a failed put
            // left behind.
            for (File file : files) {
                if (!described.contains(file.getAbsolutePath())) {
                    fileRemoved(file);
                }
            }
        }
    }

    private void fileRemoved(File file) {
        // A listener takes over deletion entirely. Without one, the file is deleted here and a
        // failure is only logged.
        if (fileRemovedListener != null) {
            fileRemovedListener.onFileReady(file);
        } else if (file.exists() && !file.delete()) {
            LOG.w("cannot delete " + file);
        }
    }

    @Nullable
    private ImageRequest readRow(String key) {
        Cursor cursor = config.getContext().getContentResolver().query(itemUri(key), null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is read.
            return cursor.moveToFirst() ? ImageRequest.fromCursor(cursor, config.getContext()) : null;
        } finally {
            cursor.close();
        }
    }

    private static Uri itemUri(String id) {
        return ImageRequest.CONTENT_URI.buildUpon().appendPath(id).build();
    }

    /**
     * Where the disk part lives and how many bytes the memory part holds.
     */
    public static class CacheConfig {

        private final Context context;
        private final File diskDir;
        private final int memorySize;

        public CacheConfig(Context context, File diskDir, int memorySize) {
            // Keeps the application context, so the config does not hold on to the context it was
            // given, such as an activity.
            this.context = context.getApplicationContext();
            this.diskDir = diskDir;
            this.memorySize = memorySize;
        }

        public Context getContext() {
            return context;
        }

        public File getDiskDir() {
            return diskDir;
        }

        public int getMemorySize() {
            return memorySize;
        }
    }

    /**
     * A decoded image and the downloaded file it came from, if any (deleted once stored).
     */
    public static class LoadResult {

        private final Bitmap bitmap;
        @Nullable
        private final File file;

        public LoadResult(Bitmap bitmap, @Nullable File file) {
            this.bitmap = bitmap;
            this.file = file;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Nullable
        public File getFile() {
            return file;
        }
    }

    /**
     * An image read back from disk, with whether its stored date has passed.
     */
    public static class CachedLoadResult extends LoadResult implements Entry {

        /**
         * Computed once, when get reads the row; it does not change as time passes.
         */
        private final boolean expired;

        public CachedLoadResult(Bitmap bitmap, @Nullable File file, boolean expired) {
            super(bitmap, file);
            this.expired = expired;
        }

        public boolean isExpired() {
            return expired;
        }
    }
}
