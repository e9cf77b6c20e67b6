package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects of several accounts by their row id, read for one account at a time: the current one
 * ({@link #setAccountName(String)}) or a given one.
 */
abstract class AccountScopedCache<T> {

    private final Map<Object, T> mObjects = new HashMap<>();
    private final Comparator<T> mOrder;
    private String mAccountName;

    AccountScopedCache(Comparator<T> order) {
        mOrder = order;
    }

    protected abstract String getAccountName(T object);

    public synchronized void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public synchronized String getAccountName() {
        return mAccountName;
    }

    synchronized void put(Object generatedId, T object) {
        mObjects.put(generatedId, object);
    }

    synchronized T remove(Object generatedId) {
        return mObjects.remove(generatedId);
    }

    synchronized void clear() {
        mObjects.clear();
    }

    synchronized Iterable<T> values() {
        return new ArrayList<>(mObjects.values());
    }

    /**
     * @return the objects of the current account, in their order
     */
    public synchronized List<T> getAll() {
        return getAll(mAccountName);
    }

    public synchronized List<T> getAll(String accountName) {
        List<T> result = new ArrayList<>();
        for (T object : mObjects.values()) {
            if (accountName != null && accountName.equals(getAccountName(object))) {
                result.add(object);
            }
        }
        Collections.sort(result, mOrder);
        return result;
    }
}
