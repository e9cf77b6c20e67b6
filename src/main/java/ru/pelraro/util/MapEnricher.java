package ru.pelraro.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters added to every analytics event, such as the configured behavior name.
 */
public class MapEnricher {

    private final Map<String, String> mParams = new ConcurrentHashMap<>();

    /**
     * Sets the parameter for later events; a null value removes it.
     */
    public void putParam(String name, String value) {
        if (value == null) {
            mParams.remove(name);
        } else {
            mParams.put(name, value);
        }
    }

    public void enrich(Map<String, String> params) {
        params.putAll(mParams);
    }
}
