package ru.pelraro;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.util.bitmapfun.upgrade.AvatarLoader;
import ru.pelraro.util.bitmapfun.upgrade.BoundImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoaderFacade;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;
import ru.pelraro.util.bitmapfun.upgrade.ImageTarget;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.utils.Locator;

/**
 * The application's image loading: one {@link MailImageLoader} per account (and one for images of
 * no account), each with its own memory cache over the shared disk cache, and avatar views bound
 * to the email whose avatar they show.
 */
public class ImageLoader {

    private static final String DISK_CACHE_DIR = "images";
    /**
     * Each loader's memory cache gets this share of the heap.
     */
    private static final int MEMORY_SHARE = 16;

    private final Context context;
    private final Config config;
    private final Map<String, AccountLoader> loaders = new HashMap<>();
    private final AccountLoader defaultLoader;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        int memorySize = (int) (Runtime.getRuntime().maxMemory() / MEMORY_SHARE);
        config = new Config(new ImageCache.CacheConfig(this.context,
                new File(this.context.getCacheDir(), DISK_CACHE_DIR), memorySize));
        defaultLoader = createLoader(null);
    }

    public static ImageLoader from(Context context) {
        return Locator.from(context).locate(ImageLoader.class);
    }

    public static ImageLoader getInstance(Context context) {
        return from(context);
    }

    /**
     * The settings every loader of this image loader is made with.
     */
    public Config getConfig() {
        return config;
    }

    public AccountLoader getDefaultLoader() {
        return defaultLoader;
    }

    public MailImageLoader getMailImageLoader() {
        return defaultLoader;
    }

    public AccountLoader getBitmapLoader() {
        return defaultLoader;
    }

    /**
     * The loader whose images are cached under the account (or other cache key) given.
     */
    public synchronized AccountLoader getLoader(@Nullable String cacheKey) {
        if (cacheKey == null) {
            return defaultLoader;
        }
        AccountLoader loader = loaders.get(cacheKey);
        if (loader == null) {
            loader = createLoader(cacheKey);
            loaders.put(cacheKey, loader);
        }
        return loader;
    }

    public AccountLoader forAccount(@Nullable String login) {
        return getLoader(login);
    }

    public AccountLoader forLogin(@Nullable String login) {
        return getLoader(login);
    }

    public MailImageLoader getImageLoader(@Nullable String account) {
        return getLoader(account);
    }

    /**
     * Avatar access for the owner of the email.
     */
    public AvatarBinding forEmail(String email) {
        return new AvatarBinding(defaultLoader, email);
    }

    public AvatarBinding forAddress(String address) {
        return forEmail(address);
    }

    public AvatarBinding load(String email) {
        return forEmail(email);
    }

    public ImageLoaderFacade getFacade(String email) {
        return forEmail(email);
    }

    /**
     * Drops every image held in memory (the disk cache stays).
     */
    public synchronized void clearCache() {
        defaultLoader.clearCache();
        for (AccountLoader loader : loaders.values()) {
            loader.clearCache();
        }
    }

    public void clearMemoryCache() {
        clearCache();
    }

    /**
     * The avatar reload period changed: avatars held in memory are dropped, so the next display
     * reads their stored expiry again.
     */
    public void updateReloadPeriod() {
        clearCache();
    }

    private AccountLoader createLoader(@Nullable String account) {
        AccountLoader loader = new AccountLoader(context, account);
        loader.initCache(config.getOptions(), context);
        return loader;
    }

    /**
     * The image loader's settings: the cache options (the shared disk directory and the bytes of
     * each loader's memory cache).
     */
    public static class Config {

        private final ImageCache.CacheConfig options;

        Config(ImageCache.CacheConfig options) {
            this.options = options;
        }

        public ImageCache.CacheConfig getOptions() {
            return options;
        }
    }

    /**
     * The loader of one account, with the commands that clear its cache.
     */
    public static class AccountLoader extends MailImageLoader {

        private final String account;

        AccountLoader(Context context, @Nullable String account) {
            super(context, account);
            this.account = account;
        }

        /**
         * Clears the account's images from memory and disk.
         */
        public Command createClearCommand(Context context) {
            return createClearAccountCacheCommand(context);
        }

        /**
         * Deletes the account's image files.
         */
        public Command createShrinkCommand(Context context) {
            return createDeleteAccountFilesCommand(context);
        }

        /**
         * Drops the account's own avatar, so its new one is loaded.
         */
        public Command createClearAvatarCommand(Context context) {
            return createClearEmailAvatarCommand(context);
        }

        /**
         * Shows the account's own avatar.
         */
        public void loadAvatar(ImageView imageView, String name, Context context) {
            showAvatar(imageView, account, name, context);
        }

        /**
         * Loads an image of the mail server (its preview host) into the target.
         */
        public void load(String url, ImageTarget target, int width, int height, Context context) {
            loadServerAvatar(url, target, width, height, context);
        }

        /**
         * Loads a local picture file into the target.
         */
        public void loadImage(String path, ImageTarget target, int width, int height, Context context) {
            loadFromUri(Uri.fromFile(new File(path)).toString(), target, width, height, context);
        }

        /**
         * Loads the image on the calling thread.
         */
        @Nullable
        public BitmapDrawable loadImage(ImageRequest request, int width, int height, AvatarLoader downloader, Context context) {
            return loadDrawable(request, width, height, downloader, context);
        }
    }

    /**
     * The avatar of one email, shown with the owner's name as the fallback picture.
     */
    public static class AvatarBinding extends BoundImageLoader {

        AvatarBinding(MailImageLoader loader, String email) {
            super(loader, email);
        }

        public void into(ImageView imageView, String name, Context context) {
            showAvatar(imageView, name, context);
        }

        public void into(ImageView imageView, String name, Context context, ImageTarget target) {
            showAvatarWithTarget(imageView, name, context, target);
        }

        public void loadInto(ImageView imageView, String name, Context context) {
            showAvatar(imageView, name, context);
        }

        public void setAvatar(ImageView imageView, String name, Context context) {
            showAvatar(imageView, name, context);
        }

        public void bindAvatar(ImageView imageView, String name, Context context, @Nullable String avatarUrl) {
            showAvatarWithFallback(imageView, name, context, avatarUrl);
        }
    }
}
