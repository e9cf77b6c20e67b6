package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * {@link ResourceMemcache} in two maps. Texts count for the app as a whole only when their entry
 * names no mail provider (those belong to a provider's login screen); pictures are kept per screen
 * density.
 */
public class ResourceMemcacheImpl implements ResourceMemcache {

    private static final String DRAWABLE_PREFIX = com.my.mail.R.class.getPackage().getName() + ":drawable/";

    private final Map<String, String> mStrings = new ConcurrentHashMap<>();
    private final Map<String, String> mDrawables = new ConcurrentHashMap<>();

    @Override
    public String getString(String resourceName, Configuration configuration) {
        return resourceName == null ? null : mStrings.get(entryName(resourceName));
    }

    @Override
    public String getDrawable(String resourceName, Configuration configuration) {
        return resourceName == null ? null
                : mDrawables.get(drawableKey(convertDrawableResId(resourceName), createScreenSizeType(configuration)));
    }

    @Override
    public String putString(StringResEntry entry) {
        if (!TextUtils.isEmpty(entry.getDomainName()) || entry.getKey() == null || entry.getValue() == null) {
            return null;
        }
        return mStrings.put(entryName(entry.getKey()), entry.getValue());
    }

    @Override
    public String putDrawable(DrawableResEntry entry) {
        if (entry.getKey() == null || entry.getDrawableUrl() == null) {
            return null;
        }
        return mDrawables.put(drawableKey(convertDrawableResId(entry.getKey()), entry.getScreenSizeType()),
                entry.getDrawableUrl());
    }

    @Override
    public void invalidate() {
        mStrings.clear();
        mDrawables.clear();
    }

    /**
     * @return the density qualifier of the configuration's screen, e.g. "xhdpi" for 320 dpi
     */
    public static String createScreenSizeType(Configuration configuration) {
        int dpi = configuration.densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * @return the full resource name of a picture the configuration names by its entry name
     */
    public static String convertDrawableResId(String key) {
        return DRAWABLE_PREFIX + entryName(key);
    }

    private static String entryName(String resourceName) {
        return resourceName.substring(resourceName.lastIndexOf('/') + 1);
    }

    private static String drawableKey(String resourceName, String screenSizeType) {
        return resourceName + '@' + screenSizeType;
    }
}
