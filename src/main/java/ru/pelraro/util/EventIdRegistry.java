/*
 * Hands out ids from a counter starting at 1 and keeps two maps, object to id and id to object.
 * getId fills them and get empties them together, under the same lock. Objects are matched by
 * identity, not equals, so two equal but distinct events get different ids.
 */
package ru.pelraro.util;

import android.content.Context;
import android.util.SparseArray;

import java.util.IdentityHashMap;
import java.util.Map;

import ru.pelraro.utils.Locator;

/**
 * The app's {@link EventIdSource}: an object is handed over once, so it is forgotten when it is
 * looked up.
 */
public class EventIdRegistry implements EventIdSource {

    private final Map<Object, Integer> ids = new IdentityHashMap<>();
    private final SparseArray<Object> events = new SparseArray<>();
    /**
     * Ids are never reused, even after get has forgotten an object.
     */
    private int nextId = 1;

    public static EventIdSource from(Context context) {
        return Locator.from(context).locate(EventIdSource.class);
    }

    public static EventIdSource getInstance(Context context) {
        return from(context);
    }

    @Override
    public synchronized int getId(Object event) {
        Integer id = ids.get(event);
        if (id == null) {
            id = nextId++;
            ids.put(event, id);
            events.put(id, event);
        }
        return id;
    }

    @Override
    public synchronized Object get(int id) {
        Object event = events.get(id);
        if (event != null) {
            events.remove(id);
            ids.remove(event);
        }
        return event;
    }
}
