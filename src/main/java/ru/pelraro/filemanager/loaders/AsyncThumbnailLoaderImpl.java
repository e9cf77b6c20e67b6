/*
 * Loads gallery thumbnails into views. load first asks BitmapLoader for a cached drawable and
 * hands it over at once; otherwise it queues a LoadTask on AsyncExecutor, which decodes off the
 * main thread and posts the result back to the main looper. Each queued request gets a rising
 * sequence number, stored per view in latestRequests. A result is delivered only while its number
 * is still the view's latest, so a recycled view never shows an older item's picture. The media
 * source and transformer set on the singleton are shared by all callers.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.pelraro.filemanager.MediaSource;
import ru.pelraro.filemanager.thumbsource.BitmapLoader;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;

/**
 * The application's one thumbnail loader: pictures are decoded by {@link BitmapLoader} on the
 * {@link AsyncExecutor} pool, the latest request first, and handed to the callback on the main
 * thread. A view asked for again gets only the picture of its latest request.
 */
public class AsyncThumbnailLoaderImpl implements ThumbnailLoader {

    private static AsyncThumbnailLoaderImpl instance;

    private final BitmapLoader bitmapLoader;
    private final AsyncExecutor executor = new AsyncExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final AtomicLong sequence = new AtomicLong();
    /** The latest request of each view; read and written on the main thread only. */
    private final Map<View, Long> latestRequests = new WeakHashMap<>();

    AsyncThumbnailLoaderImpl(Context context) {
        bitmapLoader = new BitmapLoader(context);
    }

    public static synchronized AsyncThumbnailLoaderImpl getInstance(Context context) {
        if (instance == null) {
            // Keeping only the application context stops the long-lived singleton from holding an
            // activity.
            instance = new AsyncThumbnailLoaderImpl(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void setMediaSource(@Nullable MediaSource mediaSource) {
        bitmapLoader.setCache(mediaSource);
    }

    @Override
    public void setBitmapTransformer(@Nullable BitmapTransformer transformer) {
        bitmapLoader.setTransformer(transformer);
    }

    @Override
    public <T extends View> void load(ThumbnailInfo info, T view, int width, int height, LoadCallback<? super T> callback, long memLimit) {
        BitmapDrawable cached = bitmapLoader.getDrawable(info);
        if (cached != null) {
            // A cache hit drops the view's pending number, so a decode still running for an
            // earlier item of this view is discarded when it finishes instead of replacing the
            // cached picture.
            latestRequests.remove(view);
            callback.onLoaded(view, cached);
            return;
        }
        LoadTask<T> task = new LoadTask<>(info, view, width, height, callback, memLimit, sequence.incrementAndGet());
        // Written on the calling thread and read in the posted check, so load has to be called on
        // the main thread; the WeakHashMap has no locking.
        latestRequests.put(view, task.order);
        executor.execute(task);
    }

    private final class LoadTask<T extends View> implements AsyncExecutor.PriorityTask {

        private final ThumbnailInfo info;
        private final T view;
        private final int width;
        private final int height;
        private final LoadCallback<? super T> callback;
        private final long memLimit;
        private final long order;
        private volatile boolean cancelled;

        LoadTask(ThumbnailInfo info, T view, int width, int height, LoadCallback<? super T> callback, long memLimit, long order) {
            this.info = info;
            this.view = view;
            this.width = width;
            this.height = height;
            this.callback = callback;
            this.memLimit = memLimit;
            this.order = order;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // A null bitmap is still posted, so the callback gets null and can leave its
            // placeholder.
            final Bitmap bitmap = bitmapLoader.loadThumbnail(info, width, height, memLimit);
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // A view reused for another item since then keeps that item's picture.
                    if (!cancelled && Long.valueOf(order).equals(latestRequests.get(view))) {
                        Drawable drawable = bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap);
                        callback.onLoaded(view, drawable);
                    }
                }
            });
        }

        @Override
        public int getPriority() {
            // The order is cast to int, and compareTo puts larger values first. For queued tasks
            // with orders 5 and 9, compare(9, 5) is positive for the task of order 5, so order 9
            // runs first.
            return (int) order;
        }

        @Override
        public Long getId() {
            return info.getMediaId();
        }

        @Override
        public void cancel() {
            // volatile because it is set from another thread; it is checked before decoding and
            // again on the main thread before delivery.
            cancelled = true;
        }

        /**
         * The latest request is decoded first.
         */
        @Override
        public int compareTo(AsyncExecutor.PriorityTask other) {
            return Integer.compare(other.getPriority(), getPriority());
        }
    }
}
