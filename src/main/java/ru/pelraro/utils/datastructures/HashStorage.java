package ru.pelraro.utils.datastructures;

import java.util.HashMap;
import java.util.Map;

/**
 * The last hash seen for each key, to tell whether a list changed since it was last shown.
 */
public class HashStorage<K> {

    private final Map<K, Integer> mHashes = new HashMap<>();

    /**
     * Stores the hash unless the key already has it.
     *
     * @return whether the hash was new for the key (stored now)
     */
    public synchronized boolean putIfHasNotEqualHash(K key, int hash) {
        Integer old = mHashes.put(key, hash);
        return old == null || old != hash;
    }

    /**
     * Whether any hash has been stored.
     */
    public synchronized boolean isInitialized() {
        return !mHashes.isEmpty();
    }
}
