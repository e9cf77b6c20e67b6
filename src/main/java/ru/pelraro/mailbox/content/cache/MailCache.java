/*
 * Holds one in-memory cache per kind of stored mail object and routes the package-private put,
 * remove and clear calls to the cache that matches the entity class. The headers cache is shared
 * with the threads cache, which searches it to find a thread by a message's server id, so both see
 * the same headers. The getters hand out the live caches themselves, so callers read whatever the
 * routing methods last wrote. A class that none of the branches names is ignored by all three
 * routing methods.
 */
package ru.pelraro.mailbox.content.cache;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * The stored mail read so far, kept in memory for the screens: accounts, folders, filters,
 * threads, thread representations, message headers and meta threads. A
 * {@link DoubledObjectCache} fills it as the DAOs read and write rows.
 */
public class MailCache {

    private final ObjectsCache<String, MailboxProfile> mAccounts = new ObjectsCache<>();
    private final FoldersCache mFolders = new FoldersCache();
    private final FiltersCache mFilters = new FiltersCache();
    private final MailMessageCacheMap mHeaders = new MailMessageCacheMap();
    /**
     * Built on mHeaders so that MailThreadsCache.get(String) can go from a message's server id,
     * through its cached header, to the thread. It is declared after mHeaders because field
     * initializers run in order, and mHeaders would otherwise still be null here.
     */
    private final MailThreadsCache mThreads = new MailThreadsCache(mHeaders);
    private final MailThreadRepresentationCache mRepresentations = new MailThreadRepresentationCache();
    /**
     * Keyed by Object because put passes the id through unchanged, whatever its type.
     */
    private final ObjectsCache<Object, MetaThread> mMetaThreads = new ObjectsCache<>();

    public ObjectsCache<String, MailboxProfile> getAccountsCache() {
        return mAccounts;
    }

    public FoldersCache getFoldersCache() {
        return mFolders;
    }

    public FiltersCache getFiltersCache() {
        return mFilters;
    }

    public MailMessageCacheMap getMailHeadersCache() {
        return mHeaders;
    }

    public MailThreadsCache getMailThreadsCache() {
        return mThreads;
    }

    public MailThreadRepresentationCache getMailThreadRepresentationCache() {
        return mRepresentations;
    }

    public ObjectsCache<Object, MetaThread> getMetaThreadsCache() {
        return mMetaThreads;
    }

    /**
     * The cache is chosen by exact class identity, so a subclass of an entity class matches no
     * branch and is dropped. The id must have the type each branch casts to (String for accounts,
     * Integer for threads), or a ClassCastException is thrown. For headers and representations the
     * id is not passed on, and only the object reaches the cache.
     */
    void put(Class<?> clazz, Object id, Object object) {
        if (clazz == MailboxProfile.class) {
            mAccounts.put((String) id, (MailboxProfile) object);
        } else if (clazz == MailBoxFolder.class) {
            mFolders.put(id, (MailBoxFolder) object);
        } else if (clazz == Filter.class) {
            mFilters.put(id, (Filter) object);
        } else if (clazz == MailMessage.class) {
            mHeaders.put((MailMessage) object);
        } else if (clazz == MailThread.class) {
            mThreads.put((Integer) id, (MailThread) object);
        } else if (clazz == MailThreadRepresentation.class) {
            mRepresentations.put((MailThreadRepresentation) object);
        } else if (clazz == MetaThread.class) {
            mMetaThreads.put(id, (MetaThread) object);
        }
    }

    /**
     * Mirrors put, except that headers and representations are removed by an id cast to Integer,
     * so those ids must be Integers here even though put never uses them.
     */
    void remove(Class<?> clazz, Object id) {
        if (clazz == MailboxProfile.class) {
            mAccounts.remove((String) id);
        } else if (clazz == MailBoxFolder.class) {
            mFolders.remove(id);
        } else if (clazz == Filter.class) {
            mFilters.remove(id);
        } else if (clazz == MailMessage.class) {
            mHeaders.remove((Integer) id);
        } else if (clazz == MailThread.class) {
            mThreads.remove((Integer) id);
        } else if (clazz == MailThreadRepresentation.class) {
            mRepresentations.remove((Integer) id);
        } else if (clazz == MetaThread.class) {
            mMetaThreads.remove(id);
        }
    }

    /**
     * Empties only the cache of the given class. Clearing MailMessage therefore leaves the threads
     * in place, but MailThreadsCache.get(String) finds none of them by message id until headers
     * are put again.
     */
    void clear(Class<?> clazz) {
        if (clazz == MailboxProfile.class) {
            mAccounts.clear();
        } else if (clazz == MailBoxFolder.class) {
            mFolders.clear();
        } else if (clazz == Filter.class) {
            mFilters.clear();
        } else if (clazz == MailMessage.class) {
            mHeaders.clear();
        } else if (clazz == MailThread.class) {
            mThreads.clear();
        } else if (clazz == MailThreadRepresentation.class) {
            mRepresentations.clear();
        } else if (clazz == MetaThread.class) {
            mMetaThreads.clear();
        }
    }
}
