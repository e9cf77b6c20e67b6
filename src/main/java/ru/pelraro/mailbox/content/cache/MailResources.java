/*
 * Serves app strings and drawables that can be overridden by a remote configuration, and falls
 * back to the packaged resources when no override exists. Each configuration update, whether from
 * the provider's loader or the one replayed on the main looper at construction, puts its string
 * and drawable entries into a ResourceMemcache. Drawable overrides hold URLs rather than images.
 * Callers register a DrawableLoadingObserver per resource id, which starts an image load for that
 * URL. The loaded BitmapDrawable is kept in mDrawables under a name-plus-screen-size ResourceKey
 * and handed to every observer registered for that key.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.QualityCallableSelector;
import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.ImageLoader;
import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.FormatUtils;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "MailResources", logLevel = Level.D)
public class MailResources extends FormatUtils {

    private final Log LOG = Log.getLog(MailResources.class);

    private CommonDataManager mDataManager;
    private final ResourceMemcache mMemcache;
    /**
     * Observer lists per drawable key; each is a CopyOnWriteArrayList, so onDone iterates a
     * snapshot even if an observer registers or unregisters during the callback.
     */
    private final Map<ResourceKey, List<DrawableLoadingObserver>> mDrawableObservers;
    /**
     * Finished drawables by key, written only in OnImageLoadedObserver.onDone; a later load for
     * the same key replaces the entry.
     */
    private final Map<ResourceKey, BitmapDrawable> mDrawables;

    public interface DrawableLoadingObserver {
        public void onFinishLoading(BitmapDrawable recourse);
    }

    private final MailImageLoader mImageLoader;

    public MailResources(CommonDataManager dataManager, Resources resources) {
        super(resources);
        mDataManager = dataManager;
        mMemcache = new ResourceMemcacheImpl();
        mDrawableObservers = new ConcurrentHashMap<ResourceKey, List<DrawableLoadingObserver>>();
        mImageLoader = ImageLoader.from(mDataManager.getApplicationContext()).getMailImageLoader();
        mDrawables = new HashMap<ResourceKey, BitmapDrawable>();
        ConfigurationProvider2 provider = Locator.from(mDataManager.getApplicationContext()).locate(ConfigurationProvider2.class);
        ConfigUpdateListener updateListener = new ConfigUpdateListener();
        // The listener is subscribed first, then the runnable posted below replays the provider's
        // current configuration through the same listener. Entries loaded before this object
        // existed still reach the memcache that way.
        provider.getConfigLoader().observe(MainThreadProvider.getExecutor(),updateListener);
        new Handler(Looper.getMainLooper()).post(new ActualConfigSetter(provider, updateListener));
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        // The override is looked up by resource name and the current Configuration; a null result
        // means no remote entry, and the packaged string is used.
        String content  = mMemcache.getString(getResourceName(id), getConfiguration());
        if(content == null) {
            content = super.getString(id);
        }
        return content;
    }

    @NonNull
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return getString(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // def is returned only when getText throws NotFoundException; any found text replaces it.
        try {
            def = getText(id);
        } catch (NotFoundException ignored) {

        }
        return def;
    }

    @NonNull
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        final String pattern = getString(id);
        // The pattern may come from the memcache, but it is formatted with the locale of the
        // current resource Configuration.
        return String.format(getConfiguration().locale, pattern, formatArgs);
    }

    public String putString(StringResEntry entry) {
        return mMemcache.putString(entry);
    }

    String putDrawable(DrawableResEntry entry) {
        return mMemcache.putDrawable(entry);
    }

    public BitmapDrawable pickDrawable(int id) {
        return mDrawables.get(getKeyByResId(id));
    }

    void invalidate() {
        mMemcache.invalidate();
    }

    ResourceMemcache getMemcache() {
        return mMemcache;
    }

    /**
     * The key must equal the one ConfigUpdateListener builds from a DrawableResEntry, because
     * observer lookup and mDrawables both depend on that equality.
     */
    private ResourceKey getKeyByResId(int id) {
        final String screenSizeType = ResourceMemcacheImpl.createScreenSizeType(getConfiguration());
        final ResourceKey.ResourceConfiguration configuration = new ResourceKey.ResourceConfiguration(screenSizeType);
        return new ResourceKey(getResourceName(id), configuration);
    }

    private String getDrawableUrl(int drawableId) {
        return mMemcache.getDrawable(getResourceName(drawableId), getConfiguration());
    }

    public void registerDrawableObserver(final int drawableId, DrawableLoadingObserver observer) {
        registerDrawableObserver(drawableId, observer,getMaxSize());
    }

    /**
     * The observer is stored before any loading starts, so it also gets reloads triggered by later
     * configuration updates.
     */
    public void registerDrawableObserver(final int drawableId, DrawableLoadingObserver observer, int maxSize) {
        final ResourceKey key = getKeyByResId(drawableId);
        List<DrawableLoadingObserver> observers = mDrawableObservers.get(key);
        if(observers == null) {
            observers = new CopyOnWriteArrayList<DrawableLoadingObserver>();
            observers.add(observer);
            mDrawableObservers.put(key, observers);
        } else {
            observers.add(observer);
        }
        final String loadUrl = getDrawableUrl(drawableId);
        // A URL with a loaded drawable notifies this observer at once. A URL without one starts a
        // new load, even if another observer's load for the same key is still running.
        if(loadUrl != null) {
            final BitmapDrawable drawable = pickDrawable(drawableId);
            if(drawable == null) {
                executeLoadImageCommand(mDataManager.getApplicationContext(), loadUrl, key, maxSize);
            } else {
                observer.onFinishLoading(drawable);
            }
        } else {
            // The observer stays registered, and a later configuration carrying this resource
            // triggers the load from ConfigUpdateListener.
            LOG.w("No url for resource: " + getResourceName(drawableId));
        }
    }

    public void unregisterDrawableObserver(final int drawableId, DrawableLoadingObserver observer) {
        final ResourceKey key = getKeyByResId(drawableId);
        List<DrawableLoadingObserver> observers = mDrawableObservers.get(key);
        if(observers != null) {
            // An emptied list stays in the map; ConfigUpdateListener checks isEmpty, so no load is
            // started for it.
            observers.remove(observer);
        }
    }

    /**
     * The load is wrapped in a Callable and registered with QualityCallableSelector only under
     * ConnectionQuality.GOOD. Its result is observed on the MainThreadProvider executor and routed
     * to OnImageLoadedObserver for this key and URL.
     */
    private void executeLoadImageCommand(final Context context, final String url, final ResourceKey key, final int maxSize) {
        Callable<Void> loadCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                LoadImageCommand.ImageParams params =
                        new LoadImageCommand.ImageParams.ImageParamsBuilder(url).setSize(maxSize, maxSize)
                                .build(context);
                new LoadImageCommand(context, params).execute(RequestArbiter.from(context))
                        .observe(MainThreadProvider.getExecutor(), new OnImageLoadedObserver(key, url));
                return null;
            }
        };
        new QualityCallableSelector.Builder<Void>(context)
                .putCallable(ConnectionQuality.GOOD, loadCallable)
                .build().select();
    }

    /**
     * The longer display side bounds both width and height, so the image fits either orientation;
     * for example, a 1080x1920 display gives 1920.
     */
    private int getMaxSize() {
        final WindowManager wm = (WindowManager) mDataManager.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return Math.max(size.x, size.y);
    }

    /**
     * Runs once on the main looper to push the provider's current Configuration through the update
     * listener.
     */
    private static class ActualConfigSetter implements Runnable {

        private final ConfigurationProvider2 mRepository;
        private final ConfigUpdateListener mUpdateListener;

        public ActualConfigSetter(ConfigurationProvider2 repository, ConfigUpdateListener updateListener) {
            mRepository = repository;
            mUpdateListener = updateListener;
        }

        @Override
        public void run() {
            mUpdateListener.onConfigurationUpdated(mRepository.getConfiguration());
        }
    }

    private class ConfigUpdateListener extends ConfigurationCallback {

        @Override
        public void onConfigurationUpdated(Configuration newConfiguration) {
            // Strings only go into the memcache; getString picks them up on its next call.
            for (StringResEntry stringResEntry : newConfiguration.getStrings()) {
                putString(stringResEntry);
            }
            final Collection<DrawableResEntry> drawables = newConfiguration.getDrawables();
            // Computed once per update and shared by every drawable load started in this pass.
            final int maxSize = getMaxSize();
            for (DrawableResEntry drawableResEntry : drawables) {
                putDrawable(drawableResEntry);
                final ResourceKey.ResourceConfiguration resourceConfiguration =
                        new ResourceKey.ResourceConfiguration(drawableResEntry.getScreenSizeType());
                // The key is rebuilt from the entry's screen size type and converted resource name
                // so that it matches getKeyByResId for registered observers.
                final String resName = ResourceMemcacheImpl.convertDrawableResId(drawableResEntry.getKey());
                final ResourceKey key = new ResourceKey(resName, resourceConfiguration);
                // Only keys with at least one observer are reloaded, using the entry's new URL. A
                // drawable already in mDrawables is fetched again and replaced.
                if(mDrawableObservers.containsKey(key) && !mDrawableObservers.get(key).isEmpty()) {
                    executeLoadImageCommand(mDataManager.getApplicationContext(), drawableResEntry.getDrawableUrl(), key, maxSize);
                }
            }
        }
    }

    private class OnImageLoadedObserver extends ObservableCallbackAdapter<LoadImageCommand.ImageResult> {

        private final ResourceKey mResKey;
        private final String mUrl;

        public OnImageLoadedObserver(ResourceKey key, String url) {
            mResKey = key;
            mUrl = url;
        }

        @Override
        public void onDone(LoadImageCommand.ImageResult data) {
            final BitmapDrawable drawable = data.getDrawable();
            // A null drawable stores nothing and notifies no one; observers wait for a later load.
            if(drawable != null) {
                final ImageRequest imageRequest = new ImageRequest(mUrl);
                // The loader's in-memory copy for this URL is dropped; the bitmap is then held in
                // mDrawables.
                mImageLoader.removeFromMemory(imageRequest.getKey());
                mDrawables.put(mResKey, drawable);
                if(mDrawableObservers.containsKey(mResKey)) {
                    for (final DrawableLoadingObserver observer : mDrawableObservers.get(mResKey)) {
                        observer.onFinishLoading(drawable);
                    }
                }
            }
        }
    }

    /**
     * Pair equality compares the name and the ResourceConfiguration, so ResourceConfiguration
     * overrides equals and hashCode to compare by screen size type.
     */
    public static class ResourceKey extends Pair<String, ResourceKey.ResourceConfiguration> {

        public ResourceKey(String key, ResourceConfiguration configuration) {
            super(key, configuration);
        }

        public static class ResourceConfiguration {
            private final String mScreenSizeType;

            public ResourceConfiguration(String screenSizeType) {
                mScreenSizeType = screenSizeType;
            }

            @Override
            public boolean equals(Object o) {
                if(!(o instanceof ResourceConfiguration)) {
                    return false;
                }
                final ResourceConfiguration configuration = (ResourceConfiguration)o;
                // TextUtils.equals compares the two screen size type strings by content.
                return TextUtils.equals(mScreenSizeType, configuration.mScreenSizeType);
            }

            @Override
            public int hashCode() {
                return mScreenSizeType.hashCode();
            }
        }
    }
}
