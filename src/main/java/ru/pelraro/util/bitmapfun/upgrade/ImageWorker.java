/*
 * Loads bitmaps into image views through a memory cache, a disk cache reached by issuing commands
 * through a CommandContext, and an abstract processBitmap step that subclasses implement. A
 * request first looks up its key in memory; a fresh hit is shown at once, otherwise the view gets
 * an AsyncDrawable that weakly references a BitmapWorkerTask, and taskCache lets later requests
 * for the same key join that running task instead of starting another. The task runs an
 * ImageWorkerDelegate, which reads stored metadata, may try the local address book, then the disk
 * cache, then processBitmap, and writes results back to memory and disk. Results reach every view
 * still waiting, both as intermediate progress and as the final value. Several methods dereference
 * imageCache without a null check, so initCache must run before them.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import ru.pelraro.filemanager.drawable.LoadedBitmap;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.cache.CommandConfig;
import ru.pelraro.mailbox.cmd.cache.DeleteByPath;
import ru.pelraro.mailbox.cmd.cache.FlushCache;
import ru.pelraro.mailbox.cmd.cache.InitCache;
import ru.pelraro.mailbox.cmd.cache.LoadBitmap;
import ru.pelraro.mailbox.cmd.cache.ReadCacheInfo;
import ru.pelraro.mailbox.cmd.cache.RemoveAvatar;
import ru.pelraro.mailbox.cmd.cache.StoreBitmap;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache.CacheConfig;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache.CachedLoadResult;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache.LoadResult;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory and disk cache, running the work in a background
 * thread and setting a placeholder image.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageWorker")
public abstract class ImageWorker {
    private static final Log LOG = Log.getLog(ImageWorker.class);
    /**
     * When true, TaskDelegate.isActive reports false, so a running load stops before its disk read
     * or processBitmap call and the task returns null.
     */
    private boolean exitTasksEarly = false;
    protected Resources resources;
    protected Bitmap loadingBitmap;
    /**
     * Maps a request key to the task currently loading it, so several views asking for one key
     * share one task. Entries leave through two-argument remove calls that match the task too, so
     * a newer task stored under the same key is never evicted by an older one.
     */
    private final ConcurrentHashMap<String, BitmapWorkerTask> taskCache;
    /**
     * Stays null until initCache, and the memory and disk stages are skipped while it is null.
     */
    private ImageCache imageCache;

    protected ImageWorker(Context context) {
        resources = context.getResources();
        taskCache = new ConcurrentHashMap<String, BitmapWorkerTask>();
    }

    /**
     * Same as loadImageIntoView with no AvatarLoader options.
     */
    public void loadImage(ImageRequest data, ImageTarget imageTarget, int reqWidth, int reqHeight, Context context) {
        loadImageIntoView(data, imageTarget, reqWidth, reqHeight, null, context);
    }

    /**
     * The AsyncDrawable is what ties the view to the task: getTaskOf later reads it back from the
     * view to find the view's current task. With a null bitmap the drawable carries no image.
     */
    private void showPlaceholder(ImageCallbackView imageCallbackView, BitmapWorkerTask task, Bitmap bitmap) {
        AsyncDrawable drawable;
        if (bitmap == null) {
            drawable = new AsyncDrawable(resources, task);
        } else {
            drawable = new AsyncDrawable(resources, bitmap, task);
        }
        imageCallbackView.setDrawable(drawable);
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override
     * {@link ImageWorker#processBitmap(ImageRequest, int, int, Context, AvatarLoader)} to define the processing logic). A memory and disk
     * cache will be used if an appropriate one has been added to the {@link ImageCache}. If the
     * image is found in the memory cache, it is set immediately, otherwise an
     * {@link AsyncTask} will be created to asynchronously load the bitmap.
     *
     * @param data The request identifying the image to load.
     * @param imageView The view to bind the loaded image to.
     */
    public void loadImageIntoView(ImageRequest data, ImageCallbackView imageView, int reqWidth, int reqHeight, AvatarLoader options, Context context) {
        if (data == null) {
            return;
        }

        LOG.i("Request loading image into imageView: " + imageView.getImageView() + " with data = " + data);

        Bitmap bitmap = null;
        // Check memory cache first
        if (imageCache != null) {
            BitmapDrawable loadedFromCache = getMemoryDrawable(data.getKey());
            if (loadedFromCache != null) {
                bitmap = loadedFromCache.getBitmap();
                // The cached drawable is shown and the method returns only when isMemoryEntryFresh
                // reports true, which means the stored expiry date has not passed. An expired
                // entry is not returned here; its bitmap is kept as the placeholder while a reload
                // starts below.
                if (isMemoryEntryFresh(data.getKey())) {
                    displayDrawable(data, imageView, (LoadedBitmap) loadedFromCache);
                    // Detaches this view from every running task, so none of them later delivers
                    // into it through its callback list and overwrites the cached image just
                    // shown.
                    removeCallbacksFor(imageView);
                    return;
                }
            } else {
                LOG.i("cant load from memory cache " + data);
            }
        }

        // Reached when there is no cache or no memory hit, so the view's own placeholder is used;
        // an expired hit keeps its stale bitmap instead.
        if (bitmap == null) {
            // Use placeholder bitmap
            bitmap = imageView.getPlaceholder();
        }

        // False means the view is already bound to a task for this same key, so nothing more is
        // done.
        if (cancelPotentialWork(data, imageView.getImageView())) {
            // A running, uncancelled task for the key is reused and this view is added to its
            // callbacks; a cancelled one is replaced by a new task.
            final BitmapWorkerTask existingTask = taskCache.get(data.getKey());
            if (existingTask != null && !existingTask.isCancelled()) {
                LOG.i("find task in progress for data = " + data + " ; imageView = " + imageView.getImageView() + " task = " + existingTask);
                showPlaceholder(imageView, existingTask, bitmap);
                existingTask.addCallback(imageView);
            } else {
                // Create and execute an AsyncTask to start loading bitmap
                final BitmapWorkerTask task = createTask(data, imageView, context, options, reqWidth, reqHeight);
                showPlaceholder(imageView, task, bitmap);
                // The task is registered before it is executed, so a request for the same key that
                // arrives while it starts finds and joins it.
                taskCache.put(data.getKey(), task);
                LOG.i("mAsyncTaskCache.put size = " + taskCache.size() + " ; data = " + data);
                task.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR);
            }
        }
    }

    /**
     * Hook for showing a fresh memory hit; the base version just sets the drawable on the view.
     */
    protected void displayDrawable(ImageRequest data, ImageCallbackView imageView,
                                   LoadedBitmap loadedFromCache) {
        imageView.setDrawable(loadedFromCache);
    }

    private BitmapDrawable getMemoryDrawable(String key) {
        return imageCache.getFromMemory(key);
    }

    public void removeFromMemory(String key) {
        imageCache.remove(key);
    }
    private boolean isMemoryEntryFresh(String key) {
        // A memory entry counts as fresh when the expiry date stored with it in the cache has not
        // passed by ImageRequest.isExpired.
        return !ImageRequest.isExpired(imageCache.getExpiredDate(key));
    }

    private void removeCallbacksFor(ImageCallbackView imageView) {
        ImageView view = imageView.getImageView();
        // A callback is matched by its ImageView by identity, so with no view there is nothing to
        // match and the method does nothing.
        if (view != null) {
            for (Map.Entry<String, BitmapWorkerTask> entry : taskCache.entrySet()) {
                BitmapWorkerTask task = entry.getValue();
                int count = task.removeCallbacksFor(view);
                LOG.i("callback remove count : " + count);
            }
        }
    }

    /**
     * Synchronous twin of loadImageIntoView: it does the same memory check, then runs the whole
     * delegate chain on the calling thread. It returns null for null data.
     */
    public BitmapDrawable loadBitmapBlocking(ImageRequest data, int reqWidth, int reqHeight, AvatarLoader options, Context context) {
        if (data == null) {
            return null;
        }

        BitmapDrawable bitmap = null;

        // Check memory cache first
        if (imageCache != null) {
            bitmap = getMemoryDrawable(data.getKey());
            if (bitmap != null) {
                if (!isMemoryEntryFresh(data.getKey())) {
                    // A stale memory entry is dropped and the full load runs, which rewrites
                    // memory on success.
                    bitmap = null;
                } else {
                    // Bitmap found in memory cache
                    return bitmap;
                }
            }
        }

        LOG.i("cant load from memory cache: " + data.getKey());

        // The base delegate's isActive is always true, so this load never stops early and blocks
        // until every stage has finished.
        return new ImageWorkerDelegate(data, context, options, reqWidth, reqHeight).loadFromSource();

    }

    /**
     * Subclasses should override this to define any processing work that must
     * happen to produce the final bitmap. This will be executed in a background
     * thread and be long running. For example, you could resize a large bitmap
     * here, or pull down an image from the network.
     *
     * @param data The data to identify which image to process, as provided by
     *             {@link ImageWorker#loadImage(ImageRequest, ImageTarget, int, int, Context)}
     * @return The processed bitmap. Can be null
     */
    @Nullable
    protected abstract LoadResult processBitmap(ImageRequest data, int reqWidth, int reqHeight, Context context, AvatarLoader options);

    public void setLoadingBitmap(Bitmap loadingBitmap) {
        this.loadingBitmap = loadingBitmap;
    }

    /**
     * @param cacheParams The cache parameters to use for the image cache.
     */
    public void initCache(CacheConfig cacheParams, Context context) {
        // The listener turns each file reported by the cache into a DeleteByPath command. The
        // InitCache command is then issued through the CommandContext that RequestArbiter gives
        // for this context.
        imageCache = new ImageCache(cacheParams);
        imageCache.setFileRemovedListener(new DiskFileCallback(context));
        CommandContext commandContext = RequestArbiter.from(context);
        new InitCache(context, imageCache).execute(commandContext);
    }

    public ImageCache getMemoryCache() {
        return imageCache;
    }

    public long getCacheSize() {
        return imageCache.size();
    }

    /**
     * Only a drawable that holds a task carries one. The result is also null when the drawable's
     * weak reference to the task has been cleared.
     */
    private BitmapWorkerTask getTaskOf(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapWorkerTaskHolder) {
                return ((BitmapWorkerTaskHolder) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * @param data The request to load the bitmap for
     * @param imageView The ImageView to be associated with the task
     * @return True if the work has been cancelled or if there was no task associated with the
     * image view, false if there was already a task for the same data
     */
    public boolean cancelPotentialWork(ImageRequest data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getTaskOf(imageView);
        if (bitmapWorkerTask != null) {
            LOG.d("AsyncDrawableInterface exist View = " + imageView);
            // For a different key the view leaves the old task and every other task in taskCache.
            // The old task is cancelled and dropped only if no other view still waits on it.
            // Example: views V1 and V2 share the task for key A; V1 now asks for B, its callback
            // is removed, V2 remains and the task for A keeps running.
            if (!bitmapWorkerTask.data.getKey().equals(data.getKey())) {
                LOG.i("Need cancel old task for " + imageView + " ; old data = " + bitmapWorkerTask.data + " ; new data = " + data);
                bitmapWorkerTask.removeCallbacksFor(imageView);
                Iterator<Map.Entry<String, BitmapWorkerTask>> iterator = taskCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, BitmapWorkerTask> entry = iterator.next();
                    BitmapWorkerTask task = entry.getValue();
                    final int callbacks = task.removeCallbacksFor(imageView);
                    LOG.v("Entry = " + entry.getKey() + "; callback removed count = " + callbacks + "; callback left count = " + bitmapWorkerTask.callbackCount());
                }
                if (!bitmapWorkerTask.hasCallbacks()) {
                    LOG.v("task.hasCallbacks() = false, data = " + bitmapWorkerTask.data + " task = " + bitmapWorkerTask);
                    bitmapWorkerTask.cancel(true);
                    // Removal only happens if the key still maps to this very task.
                    taskCache.remove(bitmapWorkerTask.data.getKey(), bitmapWorkerTask);
                }
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // True when the view had no task, or its old task was for another key and the view has
        // been detached from it.
        return true;
    }

    /**
     * Each task is cancelled with interruption and its entry is removed through the iterator,
     * which ConcurrentHashMap allows while other threads change the map.
     */
    public void cancelAllTasks() {
        Iterator<Map.Entry<String, BitmapWorkerTask>> iterator = taskCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BitmapWorkerTask> entry = iterator.next();
            BitmapWorkerTask task = entry.getValue();
            if (task != null) {
                task.cancel(true);
            }
            iterator.remove();
        }
    }

    /**
     * Public factory so subclasses can supply their own task type.
     */
    public BitmapWorkerTask createTask(ImageRequest data, ImageCallbackView imageView, Context context, AvatarLoader options, int reqWidth, int reqHeight) {
        return new BitmapWorkerTask(data, imageView, context, options, reqWidth, reqHeight);
    }

    public void clearCache() {
        imageCache.clearCache();
    }

    /**
     * Deletes the file behind a result once it has been turned into a drawable and handed on; a
     * failed delete is only logged. Results with no file are skipped.
     */
    protected void removeSourceFile(@NonNull LoadResult cached) {
        if (cached.getFile() != null && !cached.getFile().delete()) {
            LOG.w("can not delete src file " + cached.getFile());
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    public class BitmapWorkerTask extends AsyncTask<Object, LoadedBitmap, LoadedBitmap> implements ImageCallback {
        /**
         * Concurrent queue, since views are added and removed on the UI thread while the
         * background thread prunes it through isActive.
         */
        private final ConcurrentLinkedQueue<ImageCallbackView> callbacks = new ConcurrentLinkedQueue<ImageCallbackView>();
        private ImageRequest data;
        private Context context;
        private final AvatarLoader options;
        private int reqWidth;
        private int reqHeight;

        /**
         * The view that caused the task to be created becomes its first callback.
         */
        public BitmapWorkerTask(ImageRequest data, ImageCallbackView imageView, Context context, AvatarLoader options, int reqWidth, int reqHeight) {
            addCallback(imageView);
            this.data = data;
            this.context = context;
            this.options = options;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            LOG.d("BitmapWorkerTask created for data = " + this.data);
        }

        public void addCallback(ImageCallbackView imageView) {
            callbacks.add(imageView);
            LOG.i("Add callback to task " + this + " ; callback image = " + imageView.getImageView()
                    + " ; callbacks amount = " + callbacks.size() + " ; isCancelled = " + this.isCancelled());
        }

        /**
         * Background processing.
         */
        @Override
        protected LoadedBitmap doInBackground(Object... params) {
            try {
                // A task cancelled before it starts returns null, and onCancelled then reports
                // failure to the views that remain.
                if (isCancelled()) {
                    return null;
                }

                final ImageWorkerDelegate delegate = createDelegate(this);

                return delegate.loadFromSource();

            } catch (Throwable e) {
                // Marks the task cancelled before rethrowing, so onCancelled runs and the waiting
                // views get onLoadFailed.
                cancel(false);
                LOG.e("error occurred while loading bitmap callbacks left = " + callbackCount(), e);
                throw e;
            } finally {
                // Runs on success, cancellation and error, so a finished task always leaves
                // taskCache and the next request for this key starts a new task.
                taskCache.remove(data.getKey(), this);
            }
        }

        /**
         * Called from the background thread by TaskDelegate.onLoaded; publishProgress moves the
         * bitmap to onProgressUpdate on the UI thread. For example, loadExpired sends the stale
         * cached bitmap this way before the download, and the fresh one arrives later through
         * onPostExecute.
         */
        @Override
        public void onImageLoaded(LoadedBitmap drawable) {
            publishProgress(drawable);
        }

        @Override
        protected void onProgressUpdate(LoadedBitmap... values) {
            super.onProgressUpdate(values);
            LOG.d("Intermediate result applied for " + data);
            deliverResult(values[0]);
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(LoadedBitmap drawable) {
            LOG.d("onPostExecute data = " + data + " ; task = " + this);
            deliverResult(drawable);
        }

        /**
         * Handles intermediate results, final results and cancellation alike. Each pass calls
         * stillNeedImage, which prunes views that moved on to another task, so only views still
         * bound to this task get the drawable, or onLoadFailed when it is null.
         */
        private void deliverResult(LoadedBitmap drawable) {
            LOG.d("onPostExecute callbackList.size = " + callbacks.size() + " ; data = " + data + " ; task = " + this);
            for (ImageCallbackView imageCallback : callbacks) {
                if (stillNeedImage()) {
                    if (drawable != null) {
                        LOG.i("OnBitmap loaded. data = " + data + " callback for imageView = " + imageCallback.getImageView());
                        imageCallback.setDrawable(drawable);
                    } else {
                        imageCallback.onLoadFailed();
                        LOG.d("onPostExecute isCancelled()= " + isCancelled() + ", mExitTasksEarly = " + exitTasksEarly + ", stillNeedDownloadImage = " + stillNeedImage() + ", data = " + data);
                    }
                }
            }
        }

        @Override
        protected void onCancelled(LoadedBitmap value) {
            super.onCancelled(value);
            LOG.i("onCancelled for " + data + " ; task = " + this);
            deliverResult(null);
        }


        /**
         * Drops callbacks whose ImageView is gone or no longer points to this task.
         * Returns true if any callbacks remain.
         */
        private boolean stillNeedImage() {
            Iterator<ImageCallbackView> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                ImageCallbackView imageCallbackView = iterator.next();
                ImageView imageView = imageCallbackView.getImageView();
                BitmapWorkerTask task = getTaskOf(imageView);
                // A view is dropped when it is gone or its drawable now points to another task or
                // to none, for example after the view was reused for another request.
                if (imageView == null || task != this)  {
                    LOG.d("stillNeedDownloadImage callback removed, data=" + data);
                    LOG.d("stillNeedDownloadImage callback removed, imageView=" + imageView);
                    LOG.d("stillNeedDownloadImage callback removed, bitmapWorkerTask=" + task);
                    iterator.remove();
                }
            }
            if (!hasCallbacks()) {
                LOG.d("hasCallbacks = false, data=" + data);
            }
            return hasCallbacks();
        }

        /**
         * Override point for the delegate that does the work; the base version returns a
         * TaskDelegate whose onLoaded reports back to the given callback.
         */
        protected ImageWorkerDelegate createDelegate(ImageCallback callback) {
            return new TaskDelegate(callback);
        }

        class TaskDelegate extends ImageWorkerDelegate {
            private final ImageCallback callback;

            public TaskDelegate(ImageCallback callback) {
                super(BitmapWorkerTask.this.data, BitmapWorkerTask.this.context, BitmapWorkerTask.this.options, reqWidth, reqHeight);
                this.callback = callback;
            }

            @Override
            protected boolean isActive() {
                // Checked before the disk read and before processBitmap. Calling stillNeedImage
                // also prunes stale views, so a task whose views have all moved on stops without
                // loading.
                return !BitmapWorkerTask.this.isCancelled() && BitmapWorkerTask.this.stillNeedImage() && !exitTasksEarly;
            }

            @Override
            protected void onLoaded(LoadedBitmap loadedBitmap) {
                // Forwards each intermediate bitmap to the task, which publishes it to the UI
                // thread.
                super.onLoaded(loadedBitmap);
                callback.onImageLoaded(loadedBitmap);
            }
        }

        public boolean hasCallbacks() {
            return callbacks.size() != 0;
        }

        public int callbackCount() {
            return callbacks.size();
        }

        /**
         * Removes every entry for this view, compared by identity, and returns how many went;
         * addCallback does not check for duplicates, so the count can exceed one.
         */
        public int removeCallbacksFor(ImageView imageView) {
            Iterator<ImageCallbackView> iterator = this.callbacks.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                ImageCallbackView imageContainer = iterator.next();
                if (imageContainer.getImageView() == imageView) {
                    iterator.remove();
                    ++count;
                    LOG.d("callback deleted for imageView = " + imageContainer.getImageView() + " ; data = " + data + " ; task = " + this);
                }
            }
            return count;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView thread
     * to be able to track pending loading tasks.
     */
    public static class AsyncDrawable extends BitmapDrawable implements BitmapWorkerTaskHolder {
        /**
         * A weak reference, so a view's drawable does not by itself keep the task alive;
         * getBitmapWorkerTask can return null once the task is collected.
         */
        private final WeakReference<BitmapWorkerTask> taskReference;


        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            // The cast selects the Bitmap overload of the superclass constructor, giving a
            // drawable with no image.
            super(res, (Bitmap) null);
            taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        @Override
        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }

        @Override
        public String toString() {
            return AsyncDrawable.class + " " + super.toString();
        }
    }

    /**
     * Issues a FlushCache command for the current cache.
     */
    public void runCommand(Context context, CommandContext commandContext) {
        new FlushCache(context, imageCache).execute(commandContext);
    }

    /**
     * Bridges cache file removal to DeleteByPath commands; the CommandContext is fetched once when
     * the callback is built and reused for each file.
     */
    private static class DiskFileCallback implements StreamUtils.FileCallback {
        private final Context context;
        private final CommandContext commandContext;

        public DiskFileCallback(Context context) {
            this.context = context;
            commandContext = RequestArbiter.from(context);
        }

        @Override
        public void onFileReady(File file) {
            new DeleteByPath(context, file.getAbsolutePath()).execute(commandContext);
        }
    }

    /**
     * Holds one request's parameters and runs the load chain synchronously on the calling thread.
     * isActive and onLoaded are the hooks TaskDelegate overrides to tie the chain to a task.
     */
    class ImageWorkerDelegate {
        private final ImageRequest data;
        private final Context context;
        private final AvatarLoader options;
        private final int reqWidth;
        private final int reqHeight;
        private final CommandContext commandContext;

        public ImageWorkerDelegate(ImageRequest data, Context context, AvatarLoader options, int reqWidth, int reqHeight) {
            this.data = data;
            this.context = context;
            this.options = options;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.commandContext = RequestArbiter.from(context);
            LOG.i("ImageWorkerDelegate created for data = " + this.data);
        }

        /**
         * The base delegate never stops early; loadBitmapBlocking relies on this.
         */
        protected boolean isActive() {
            return true;
        }

        protected LoadedBitmap loadFromSource() {
            // Metadata stored for the key is read first and blocks until the ReadCacheInfo command
            // completes.
            final ImageRequest info = readCacheInfo(data.getKey());
            final long expiredDate = info.getMaxAge();
            final String etag = info.getEtag();
            final Date date = info.getExpiredDate();
            LoadedBitmap avatarBitmap = null;
            // The address book is tried only for memory-only entries whose stored expiry date has
            // not passed; any other case, or an address book miss, goes on to the disk cache with
            // the stored date, etag and max age.
            if (info.isMemoryOnly() && !ImageRequest.isExpired(date)) {
                avatarBitmap = loadFromAddressBook();
            }

            return avatarBitmap == null ? loadFromDiskCache(date, etag, expiredDate) : avatarBitmap;
        }

        /**
         * The command writes the avatar bytes into the stream and they are decoded here. It
         * returns null when the command is interrupted, fails, reports a non-OK status or the
         * bytes do not decode; a decoded avatar goes into memory under the request's expiry date.
         */
        private LoadedBitmap loadFromAddressBook() {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            LoadAvatarFromLocalAdressbookCommand command = new LoadAvatarFromLocalAdressbookCommand(outputStream,
                    context, data);
            CommandStatus status = null;
            try {
                status = (CommandStatus) command.execute(commandContext).get();
            } catch (InterruptedException | ExecutionException e) {
                LOG.i("Unable to load avatar from address book", e);
            }
            if (status != null && CommandStatusUtils.statusOK(status)) {
                final Bitmap avatarFromContacts = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
                if (avatarFromContacts != null) {
                    LoadedBitmap bitmap = toLoadedBitmap(new LoadResult(avatarFromContacts, null));
                    putInMemory(bitmap);
                    return bitmap;
                }
            }
            return null;
        }

        /**
         * Runs the disk path with no stored metadata, so an expired cached copy gets a null etag
         * and a max age of 0 on the request.
         */
        protected LoadedBitmap loadFromNetwork() {
            return loadFromDiskCache(null, null, 0);
        }

        /**
         * Returns null when there is no cache or the load is no longer active. A cached copy that
         * is present and not expired is used at once and put into memory; a missing one, or one
         * without a bitmap, goes to processDownloaded.
         */
        private LoadedBitmap loadFromDiskCache(Date date, String etag, long expiredDate) {
            LoadedBitmap drawable = null;
            LOG.i("Try to get bitmap from disk cache or load. Data = " + data);

            // Check disk cache in background thread
            if (imageCache != null && isActive()) {
                CachedLoadResult cached = readFromDiskCache(data.getKey());
                if (cached == null || cached.isExpired()) {
                    // For an expired copy the stored metadata is copied onto the request before
                    // any reload, so a later put and store use it.
                    if (cached != null) {
                        // A null date leaves the request's own expiry date in place.
                        if (date != null) {
                            data.setExpiredDate(date);
                        }
                        data.setEtag(etag);
                        data.setMaxAge(expiredDate);
                    }
                    Bitmap bitmap = cached != null ? cached.getBitmap() : null;
                    if (bitmap == null) {
                        drawable = processDownloaded(cached);
                    } else {
                        // An expired bitmap is reloaded only when the request enables both expiry
                        // and network; otherwise the stale bitmap is served and put into memory as
                        // it is.
                        boolean loadExpired = data.isExpiryEnabled() && data.isNetworkEnabled();
                        if (loadExpired) {
                            drawable = loadExpired(cached);
                        } else {
                            LOG.i("Bitmap is in disk cache = " + data);
                            drawable = toLoadedBitmap(cached);
                            putInMemory(drawable);
                        }
                    }
                    LOG.d("return drawable = " + drawable + " for data = " + data);
                } else {
                    LOG.i("Bitmap is in disk cache = " + data);
                    drawable = toLoadedBitmap(cached);
                    putInMemory(drawable);
                }
            }

            return drawable;
        }

        /**
         * When the load is no longer active, processBitmap is skipped and the cached result,
         * possibly null, is used as is. Memory-only requests go only into memory; the others go to
         * memory and are written to disk by a command. The finally block deletes the source file
         * even when a step throws.
         */
        private LoadedBitmap processDownloaded(LoadResult cached) {
            LoadedBitmap drawable;
            LoadResult result = cached;
            try {
                LOG.i("Bitmap is not in disk cache = " + data);
                if (isActive()) {
                    LOG.i("Need to download bitmap data = " + data);
                    // Not found in disk cache
                    result = processBitmap(data, reqWidth, reqHeight, context, options);
                }
                if (result == null) {
                    return null;
                }
                drawable = toLoadedBitmap(result);
                boolean savedOnDisk = !data.isMemoryOnly();
                if (savedOnDisk) {
                    storeToDiskCache(drawable, result);
                } else {
                    putInMemory(drawable);
                }
            } finally {
                if (result != null) {
                    removeSourceFile(result);
                }
            }
            return drawable;
        }

        /**
         * Shows the stale bitmap first through onLoaded, then calls processBitmap. A null download
         * returns the stale bitmap again and leaves the cache as it was. In the finally block,
         * result is the cached copy if the download failed and the downloaded one otherwise, so
         * only that file is deleted.
         */
        private LoadedBitmap loadExpired(LoadResult cached) {
            LoadedBitmap drawable;
            LoadResult result = cached;
            try {
                LOG.i("Bitmap expired data = " + data);
                if (!isActive()) {
                    return null;
                }
                onLoaded(toLoadedBitmap(cached));

                final LoadResult downloaded = processBitmap(data, reqWidth, reqHeight, context, options);
                if (downloaded == null) {
                    return toLoadedBitmap(cached);
                }
                result = downloaded;
                drawable = toLoadedBitmap(downloaded);
                boolean savedOnDisk = !data.isMemoryOnly();
                if (savedOnDisk) {
                    storeAvatar(drawable, downloaded);
                } else {
                    replaceInMemory(drawable);
                }
            } finally {
                if (result != null) {
                    removeSourceFile(result);
                }
            }
            return drawable;
        }

        /**
         * The new drawable replaces the memory entry at once, then a RemoveAvatar command gets the
         * drawable, request, file and cache to process.
         */
        private void storeAvatar(LoadedBitmap drawable, LoadResult downloaded) {
            replaceInMemory(drawable);
            final RemoveAvatar.RemoveAvatarParams params = new RemoveAvatar.RemoveAvatarParams(drawable, data,
                    downloaded.getFile(), imageCache);
            new RemoveAvatar(context, params).execute(commandContext);
        }

        /**
         * Removes the old entry before putting the new drawable under the request's current expiry
         * date.
         */
        private void replaceInMemory(LoadedBitmap drawable) {
            imageCache.remove(data.getKey());
            imageCache.put(data.getKey(), drawable, data.getExpiredDate());
        }

        private void putInMemory(LoadedBitmap drawable) {
            imageCache.put(data.getKey(), drawable, data.getExpiredDate());
        }

        /**
         * Blocks until the LoadBitmap command completes. An interrupt gives null, which the caller
         * treats as a miss; a command failure is rethrown unchecked, which ends the task through
         * its error path.
         */
        private CachedLoadResult readFromDiskCache(String key) {
            CachedLoadResult cached;
            final LoadBitmap readFromDiskCache = new LoadBitmap(context, new CommandConfig<>(key, imageCache));
            try {
                cached = (CachedLoadResult) readFromDiskCache.execute(commandContext).get();
            } catch (InterruptedException e) {
                LOG.e("Interrupted loading from disk cache");
                cached = null;
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
            return cached;
        }

        /**
         * The memory entry is set at once, while the disk write is only issued as a StoreBitmap
         * command and its outcome is not awaited.
         */
        private void storeToDiskCache(LoadedBitmap drawable, LoadResult downloaded) {
            putInMemory(drawable);
            final StoreBitmap.StoreParams params = new StoreBitmap.StoreParams(data, drawable, downloaded.getFile(),
                    imageCache);
            new StoreBitmap(context, params).execute(commandContext);
        }

        /**
         * No-op by default; called only from loadExpired, with the stale bitmap.
         */
        protected void onLoaded(LoadedBitmap loadedBitmap) {

        }

        /**
         * Wraps the result's bitmap together with the image info that ImageResizeUtils reads from
         * the result's file.
         */
        private LoadedBitmap toLoadedBitmap(LoadResult bitmap) {
            return new LoadedBitmap(context.getResources(), bitmap.getBitmap(), ImageResizeUtils.readImageInfo(bitmap.getFile()));
        }

        /**
         * Never returns null: an interrupt yields a default ImageRequest, which the caller then
         * reads as metadata, and a command failure is rethrown unchecked.
         */
        @NonNull
        private ImageRequest readCacheInfo(String key) {
            ImageRequest info;
            ReadCacheInfo readCacheInfo = new ReadCacheInfo(context, key);
            try {
                info = (ImageRequest) readCacheInfo.execute(commandContext).get();
            } catch (ExecutionException e) {
                LOG.e("Cant load data for " + key, e);
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                LOG.w("Interrupted loading from disk cache");
                info = new ImageRequest();
            }
            return info;
        }

        public Context getContext() {
            return context;
        }

        ImageRequest getRequest() {
            return data;
        }
    }

    protected Resources getResources() {
        return resources;
    }

    /**
     * Implemented by BitmapWorkerTask, which receives intermediate bitmaps from TaskDelegate on
     * the background thread.
     */
    interface ImageCallback {
        void onImageLoaded(LoadedBitmap drawable);
    }
}
