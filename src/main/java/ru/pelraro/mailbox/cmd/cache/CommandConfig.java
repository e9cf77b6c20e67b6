/*
 * Pairs a key with the bitmap cache it belongs to, and compares such pairs by value.
 */
package ru.pelraro.mailbox.cmd.cache;

import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;

/**
 * The parameters of a cache command that works on one key of one cache.
 */
public class CommandConfig<K> {

    private final K mKey;
    private final BitmapCache mCache;

    public CommandConfig(K key, BitmapCache cache) {
        mKey = key;
        mCache = cache;
    }

    public K getKey() {
        return mKey;
    }

    public BitmapCache getCache() {
        return mCache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain CommandConfig.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommandConfig<?> that = (CommandConfig<?>) o;
        return mKey.equals(that.mKey) && mCache.equals(that.mCache);
    }

    @Override
    public int hashCode() {
        // Combines both hashes, just as equals compares both fields; a null key or cache throws
        // here and in equals.
        return 31 * mKey.hashCode() + mCache.hashCode();
    }
}
