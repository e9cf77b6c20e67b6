/*
 * Wraps another TokenStorage with an in-memory LRU cache of up to 100 values, keyed by account and
 * key together. A read that misses goes to the delegate and remembers the answer, even a null one.
 * A write reaches the delegate only when the cached value differs. clear empties only the cache,
 * so the next reads go to the delegate again.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.support.v4.util.Pair;
import android.util.LruCache;

public class AccountTokenCache implements TokenStorage {

    private final TokenStorage delegate;
    /**
     * LruCache rejects null values, so each value is wrapped in a CacheEntry and a null token can
     * still be cached; the default size of each entry is 1, so the limit is 100 pairs.
     */
    private final LruCache<Pair<Account, String>, CacheEntry> cache = new LruCache<>(100);

    public AccountTokenCache(TokenStorage delegate) {
        this.delegate = delegate;
    }

    private CacheEntry getCached(Account account, final String key) {
        return cache.get(new Pair<>(account, key));
    }

    @Override
    public String getValue(Account account, String key) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        String value;
        CacheEntry cached = getCached(account, key);
        // On a hit the delegate is not consulted, so a change made directly in the delegate stays
        // hidden until the entry is evicted or clear is called.
        if (cached != null) {
            value = cached.getValue();
        } else {
            value = delegate.getValue(account, key);
            cache.put(new Pair<>(account, key), new CacheEntry(value));
        }
        return value;
    }

    @Override
    public void setValue(Account account, String key, String authToken) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // Setting the same value twice, e.g. "abc" then "abc", writes through to the delegate only
        // once; after clear, the same value is written again.
        if (!isCachedValue(account, key, authToken)) {
            cache.put(new Pair<>(account, key), new CacheEntry(authToken));
            delegate.setValue(account, key, authToken);
        }
    }

    private boolean isCachedValue(Account account, String key, String value) {
        CacheEntry cached = getCached(account, key);
        // Wrapping the value lets CacheEntry.equals treat null and null as equal.
        return cached != null && new CacheEntry(value).equals(cached);
    }

    public void clear() {
        cache.evictAll();
    }

    private static class CacheEntry {

        private final String value;

        private CacheEntry(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheEntry)) return false;

            CacheEntry that = (CacheEntry) o;

            if (value != null ? !value.equals(that.value) : that.value != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return value != null ? value.hashCode() : 0;
        }
    }
}
