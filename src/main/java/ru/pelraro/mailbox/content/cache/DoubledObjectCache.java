/*
 * Every write changes both stores and marks its class as changed, all while holding the object's
 * lock. Then, outside the lock, it calls notifyPending, which sends the gathered classes to a
 * snapshot of the listeners unless notifications are locked. Wrapping a batch of writes in
 * lockNotification and unLockNotification therefore yields one combined notification at the last
 * unlock. Reads such as get, getAll and size use only the per-class maps.
 */
package ru.pelraro.mailbox.content.cache;

import com.j256.ormlite.dao.ObjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The object cache of the DAOs. Every object a DAO reads or writes is kept twice: in the plain
 * per-class map the DAOs look objects up in, and in the {@link MailCache} the screens read. The
 * listeners hear which classes changed, at once or, while notifications are locked, when they are
 * unlocked.
 */
public class DoubledObjectCache implements ObjectCache, UpdatableObjectsCache {

    /**
     * Picks the cached objects to remove.
     */
    public interface CacheRemoveCondition {
        /**
         * Called with each cached object of the class while the cache's lock is held.
         */
        boolean shouldRemove(Object o);
    }

    /**
     * Hears that objects of the classes were put, changed or removed.
     */
    public interface ChangeListener {
        /**
         * Called outside the cache's lock with a fresh set, so a listener may call back into the
         * cache.
         */
        void onCacheChanged(Set<Class<?>> changedClasses);
    }

    /**
     * Id-to-object maps per class; a class gets its map from registerClass or its first put.
     */
    private final Map<Class<?>, Map<Object, Object>> mObjects = new HashMap<>();
    private final MailCache mMailCache;
    private final List<ChangeListener> mListeners = new ArrayList<>();
    /**
     * Ordered set: each changed class appears once per notification, in order of its first change
     * since the last one.
     */
    private final Set<Class<?>> mPendingChanges = new LinkedHashSet<>();
    /**
     * Outstanding locks; pending changes go out only when this is zero.
     */
    private int mNotificationLocks;

    public DoubledObjectCache(MailCache mailCache) {
        mMailCache = mailCache;
    }

    public MailCache getMailCache() {
        return mMailCache;
    }

    public synchronized void addListener(ChangeListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(ChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Holds back the notifications until as many {@link #unLockNotification()} calls follow.
     */
    public synchronized void lockNotification() {
        // Locks nest, e.g. lock, lock, put, unlock sends nothing; the second unlock sends the
        // put's class.
        mNotificationLocks++;
    }

    public void unLockNotification() {
        synchronized (this) {
            // An unlock without a lock leaves the count at zero but still flushes any pending
            // changes.
            if (mNotificationLocks > 0) {
                mNotificationLocks--;
            }
        }
        notifyPending();
    }

    public void removeIf(Class<?> clazz, CacheRemoveCondition condition) {
        synchronized (this) {
            Map<Object, Object> objects = mObjects.get(clazz);
            if (objects == null) {
                return;
            }
            // Walks a copy of the keys because entries are removed inside the loop.
            for (Object id : new ArrayList<>(objects.keySet())) {
                if (condition.shouldRemove(objects.get(id))) {
                    objects.remove(id);
                    mMailCache.remove(clazz, id);
                    // A class is marked changed only when something was removed, so a condition
                    // matching nothing sends no notification.
                    mPendingChanges.add(clazz);
                }
            }
        }
        notifyPending();
    }

    @Override
    public <T, ID> void update(Class<T> clazz, CacheObjectHolder<ID, T> holder) {
        put(clazz, holder.getId(), holder.getObject());
    }

    @Override
    public synchronized <T> void registerClass(Class<T> clazz) {
        // Keeps an existing map, so registering again drops no objects.
        if (!mObjects.containsKey(clazz)) {
            mObjects.put(clazz, new HashMap<>());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> T get(Class<T> clazz, ID id) {
        Map<Object, Object> objects = mObjects.get(clazz);
        return objects == null ? null : (T) objects.get(id);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        synchronized (this) {
            // Ensures the map exists before the put below; the nested synchronized call re-enters
            // the lock this thread already holds.
            registerClass(clazz);
            mObjects.get(clazz).put(id, data);
            mMailCache.put(clazz, id, data);
            mPendingChanges.add(clazz);
        }
        notifyPending();
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        synchronized (this) {
            Map<Object, Object> objects = mObjects.get(clazz);
            if (objects != null) {
                objects.clear();
            }
            mMailCache.clear(clazz);
            // Marked changed even when the class had no map or no objects.
            mPendingChanges.add(clazz);
        }
        notifyPending();
    }

    @Override
    public void clearAll() {
        synchronized (this) {
            for (Class<?> clazz : mObjects.keySet()) {
                mObjects.get(clazz).clear();
                mMailCache.clear(clazz);
                mPendingChanges.add(clazz);
            }
        }
        notifyPending();
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        synchronized (this) {
            Map<Object, Object> objects = mObjects.get(clazz);
            if (objects != null) {
                objects.remove(id);
            }
            mMailCache.remove(clazz, id);
            mPendingChanges.add(clazz);
        }
        notifyPending();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        T data;
        synchronized (this) {
            Map<Object, Object> objects = mObjects.get(clazz);
            // An unknown class or id changes nothing, sends nothing and answers null.
            if (objects == null || !objects.containsKey(oldId)) {
                return null;
            }
            data = (T) objects.remove(oldId);
            mMailCache.remove(clazz, oldId);
        }
        // Re-adds the object under the new id in both stores through put, which marks the class
        // changed and notifies.
        put(clazz, newId, data);
        return data;
    }

    /**
     * The cached objects of the class, with their ids.
     */
    public synchronized Map<Object, Object> getAll(Class<?> clazz) {
        Map<Object, Object> objects = mObjects.get(clazz);
        // Answers a copy, or an empty map for an unknown class, so callers can change it without
        // touching the cache.
        return objects == null ? new HashMap<>() : new HashMap<>(objects);
    }

    @Override
    public synchronized <T> int size(Class<T> clazz) {
        Map<Object, Object> objects = mObjects.get(clazz);
        return objects == null ? 0 : objects.size();
    }

    @Override
    public synchronized int sizeAll() {
        int size = 0;
        for (Map<Object, Object> objects : mObjects.values()) {
            size += objects.size();
        }
        return size;
    }

    private void notifyPending() {
        Set<Class<?>> changed;
        List<ChangeListener> listeners;
        synchronized (this) {
            // While locked the pending set is kept for the unlock that brings the count to zero.
            if (mNotificationLocks > 0 || mPendingChanges.isEmpty()) {
                return;
            }
            changed = new LinkedHashSet<>(mPendingChanges);
            mPendingChanges.clear();
            // Snapshot of the listeners, so adding or removing one during delivery leaves this
            // round unchanged.
            listeners = new ArrayList<>(mListeners);
        }
        for (ChangeListener listener : listeners) {
            listener.onCacheChanged(changed);
        }
    }
}
