package ru.pelraro;

import ru.pelraro.utils.Locator;

/**
 * A set-up step that registers a service in the application's {@link Locator} without creating
 * it: {@link #create} runs the first time the service is located.
 */
public abstract class LazyServiceSetup<T> implements MailApplication.SetUpStep {

    private final Class<T> mServiceType;

    protected LazyServiceSetup(Class<T> serviceType) {
        mServiceType = serviceType;
    }

    public abstract T create(MailApplication application);

    @Override
    public void setUp(final MailApplication application) {
        application.getLocator().registerLazy(mServiceType, new Locator.ServiceFactory<T>() {
            @Override
            public T create() {
                return LazyServiceSetup.this.create(application);
            }
        });
    }
}
