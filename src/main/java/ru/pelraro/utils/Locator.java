package ru.pelraro.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's service locator: the set-up steps register each service under its type,
 * either as an instance or as a factory that builds it on the first {@link #locate}.
 */
public class Locator {

    /**
     * Implemented by the application object, which owns the one Locator that {@link #from} hands
     * out.
     */
    public interface Host {

        Locator getLocator();
    }

    /**
     * Builds a service the first time it is located.
     */
    public interface ServiceFactory<T> {

        T create();
    }

    private final Map<Class<?>, Object> mServices = new HashMap<>();
    private final Map<Class<?>, ServiceFactory<?>> mFactories = new HashMap<>();

    public static Locator from(Context context) {
        return ((Host) context.getApplicationContext()).getLocator();
    }

    public synchronized <T> void register(Class<T> type, T service) {
        mFactories.remove(type);
        mServices.put(type, service);
    }

    public synchronized <T> void registerLazy(Class<T> type, ServiceFactory<? extends T> factory) {
        mServices.remove(type);
        mFactories.put(type, factory);
    }

    /**
     * Returns the service registered under the type, building it first when only its factory is
     * registered.
     *
     * @throws IllegalStateException when nothing is registered under the type
     */
    public synchronized <T> T locate(Class<T> type) {
        Object service = mServices.get(type);
        if (service == null) {
            ServiceFactory<?> factory = mFactories.remove(type);
            if (factory == null) {
                throw new IllegalStateException("No service registered for " + type.getName());
            }
            service = factory.create();
            mServices.put(type, service);
        }
        return type.cast(service);
    }
}
