package ru.pelraro.mailbox.content.cache;

/**
 * An object to be put into a cache under the given id.
 */
public class CacheObjectHolder<ID, T> {

    private final ID mId;
    private final T mObject;

    public CacheObjectHolder(ID id, T object) {
        mId = id;
        mObject = object;
    }

    public ID getId() {
        return mId;
    }

    public T getObject() {
        return mObject;
    }
}
