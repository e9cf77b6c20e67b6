package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects in memory by a key of theirs, in the order they came in.
 */
public class ObjectsCache<K, T> {

    private final Map<K, T> mObjects = new LinkedHashMap<>();

    public synchronized void put(K key, T object) {
        mObjects.put(key, object);
    }

    public synchronized T get(K key) {
        return mObjects.get(key);
    }

    public synchronized T remove(K key) {
        return mObjects.remove(key);
    }

    public synchronized List<T> getAll() {
        return new ArrayList<>(mObjects.values());
    }

    public synchronized void clear() {
        mObjects.clear();
    }
}
