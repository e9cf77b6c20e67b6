package ru.pelraro.mailbox.content.cache;

/**
 * An object cache whose entries can be replaced by other instances of the same rows.
 */
public interface UpdatableObjectsCache {

    <T, ID> void update(Class<T> clazz, CacheObjectHolder<ID, T> holder);
}
