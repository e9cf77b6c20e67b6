/*
 * Loads one image as a BitmapDrawable for the given ImageParams and wraps it in an ImageResult.
 * The command runs on the executor registered under "FILE_IO". It picks the shared default loader
 * when the params are marked as coming from resources, and otherwise a loader keyed by the params'
 * cache key. A Downloader enum value picks which AvatarLoader fetches the bytes.
 * ImageParamsBuilder fills in any unset width or height from the screen size before the params are
 * frozen.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import ru.pelraro.ImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarLoader;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;
import ru.pelraro.util.bitmapfun.upgrade.ResourceImageDownloader;
import ru.pelraro.util.bitmapfun.upgrade.TransportDownloader;

public class LoadImageCommand extends Command {

    /**
     * Android context used to look up loaders and passed on to the loader call; it is distinct
     * from the CommandContext that onExecute receives.
     */
    private Context context;
    /**
     * Strategy enum, not a loader instance; each loadImage call asks it for a fresh AvatarLoader.
     */
    private Downloader downloader;

    @Override
    protected Object onExecute(CommandContext context) {
        return loadImage(context);
    }

    public LoadImageCommand(Context context, Downloader downloader, ImageParams params) {
        super(params);
        this.context = context;
        this.downloader = downloader;
    }

    public LoadImageCommand(Context context, ImageParams params) {
        // Defaults to the RESOURCE downloader, which creates a ResourceImageDownloader.
        this(context, Downloader.RESOURCE, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Routes execution to whichever executor the CommandContext returns for the "FILE_IO" key,
        // so image loading shares that executor with other commands using the same key.
        return context.getSingleCommandExecutor("FILE_IO");
    }

    protected ImageResult loadImage(CommandContext context) {
        // fromResource selects the loader: true gives the default loader and false gives the
        // loader for getCacheKey(). With the builder, fromResource is false only after
        // setCacheKey, so params built without a cache key always use the default loader. The URL,
        // the final width and height, and a newly created downloader are then passed to loadImage.
        BitmapDrawable bitmapDrawable = (((ImageParams) getParams()).isFromResource()
                ? ImageLoader.from(this.context).getDefaultLoader()
                : ImageLoader.from(this.context).getLoader(((ImageParams) getParams()).getCacheKey()))
                .loadImage(new ImageRequest(((ImageParams) getParams()).getUrl()), ((ImageParams) getParams()).width,
                        ((ImageParams) getParams()).height, downloader.getDownloader(), this.context);
        // The drawable is wrapped exactly as the loader returned it, with no check.
        return new ImageResult(bitmapDrawable);
    }

    public enum Downloader {
        RESOURCE(new ResourceDownloaderFactory()),
        COMMON(new CommonDownloaderFactory());

        private DownloaderFactory factory;

        Downloader(DownloaderFactory factory) {
            this.factory = factory;
        }

        /**
         * Creates a new downloader on every call; nothing is cached in the enum.
         */
        AvatarLoader getDownloader() {
            return factory.createDownloader();
        }
    }

    private interface DownloaderFactory {
        AvatarLoader createDownloader();
    }

    private static class ResourceDownloaderFactory implements DownloaderFactory {
        @Override
        public AvatarLoader createDownloader() {
            return new ResourceImageDownloader();
        }
    }

    private static class CommonDownloaderFactory implements DownloaderFactory {
        @Override
        public AvatarLoader createDownloader() {
            return new TransportDownloader();
        }
    }

    /**
     * Immutable image request description; equals and hashCode cover all five fields, so two
     * params differing only in size or cache key compare unequal.
     */
    public static class ImageParams {
        private final String url;
        private final String cacheKey;
        private final boolean fromResource;
        private final int width, height;

        public ImageParams(String url, String cacheKey, boolean fromResource, int width, int height) {
            this.url = url;
            this.cacheKey = cacheKey;
            this.fromResource = fromResource;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public boolean isFromResource() {
            return fromResource;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ImageParams that = (ImageParams) o;

            if (fromResource != that.fromResource) {
                return false;
            }
            if (width != that.width) {
                return false;
            }
            if (height != that.height) {
                return false;
            }
            // Null-safe comparison: two null URLs are equal, and a null URL never equals a
            // non-null one.
            if (url != null ? !url.equals(that.url) : that.url != null) {
                return false;
            }
            return cacheKey != null ? cacheKey.equals(that.cacheKey) : that.cacheKey == null;

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals uses, with null strings
            // counted as 0 and the boolean as 1 or 0, keeping hashCode consistent with equals.
            int result = url != null ? url.hashCode() : 0;
            result = 31 * result + (cacheKey != null ? cacheKey.hashCode() : 0);
            result = 31 * result + (fromResource ? 1 : 0);
            result = 31 * result + width;
            result = 31 * result + height;
            return result;
        }

        /**
         * Defaults are no cache key, fromResource true, and -1 for both sizes, which build treats
         * as unset.
         */
        public static class ImageParamsBuilder {
            private String url;
            private String cacheKey = null;
            private boolean fromResource = true;
            private int width = -1;
            private int height = -1;

            public ImageParamsBuilder(String url) {
                this.url = url;
            }

            /**
             * Setting a cache key is the only way to clear fromResource, which switches loading to
             * the cache-key-specific loader.
             */
            public ImageParamsBuilder setCacheKey(@NonNull String cacheKey) {
                this.cacheKey = cacheKey;
                this.fromResource = false;
                return this;
            }

            /**
             * Any value of zero or below counts as unset and is replaced in build.
             */
            public ImageParamsBuilder setSize(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public ImageParams build(Context context) {
                // unset sizes fall back to the screen size
                if (height <= 0) {
                    height = context.getResources().getDisplayMetrics().heightPixels;
                }

                // Example: setSize(0, 200) on a 1080x1920 display builds width 1080, height 200.
                // Because the builder's own fields are overwritten, a later build reuses these
                // filled-in values.
                if (width <= 0) {
                    width = context.getResources().getDisplayMetrics().widthPixels;
                }

                return new ImageParams(url, cacheKey, fromResource, width, height);
            }
        }
    }

    /**
     * Result carrier for onExecute; the drawable is whatever the loader produced.
     */
    public static class ImageResult {
        private final BitmapDrawable drawable;

        public ImageResult(BitmapDrawable drawable) {
            this.drawable = drawable;
        }

        public BitmapDrawable getDrawable() {
            return drawable;
        }
    }
}
