package ru.pelraro.utils;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    /**
     * A service registered by its factory: built once, by the first thread that asks for it, while
     * others asking for it wait.
     */
    private static final class LazyService {

        private final ServiceFactory<?> mFactory;
        private Object mService;
        private boolean mCreating;

        LazyService(ServiceFactory<?> factory) {
            mFactory = factory;
        }

        synchronized Object get(Class<?> type) {
            if (mService == null) {
                if (mCreating) {
                    throw new IllegalStateException(type.getName() + " is located while it is being created");
                }
                mCreating = true;
                try {
                    mService = mFactory.create();
                } finally {
                    mCreating = false;
                }
            }
            return mService;
        }
    }

    private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<>();

    public static Locator from(Context context) {
        return ((Host) context.getApplicationContext()).getLocator();
    }

    public <T> void register(Class<T> type, T service) {
        mServices.put(type, service);
    }

    public <T> void registerLazy(Class<T> type, ServiceFactory<? extends T> factory) {
        mServices.put(type, new LazyService(factory));
    }

    /**
     * Returns the service registered under the type, building it first when only its factory is
     * registered.
     *
     * @throws IllegalStateException when nothing is registered under the type
     */
    public <T> T locate(Class<T> type) {
        Object service = mServices.get(type);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return type.cast(service instanceof LazyService ? ((LazyService) service).get(type) : service);
    }
}
