package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * The texts and pictures of the app that the remote configuration overrides, held in memory and
 * looked up by resource name ("package:type/entry") and device configuration.
 */
public interface ResourceMemcache {

    /**
     * @return the overriding text, or null when the resource keeps its packaged text
     */
    String getString(String resourceName, Configuration configuration);

    /**
     * @return the url of the overriding picture for the configuration's screen density, or null
     */
    String getDrawable(String resourceName, Configuration configuration);

    /**
     * @return the text the entry replaces, or null
     */
    String putString(StringResEntry entry);

    /**
     * @return the url the entry replaces, or null
     */
    String putDrawable(DrawableResEntry entry);

    void invalidate();
}
