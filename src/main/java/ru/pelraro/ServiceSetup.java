package ru.pelraro;

import ru.pelraro.utils.Locator;

/**
 * A set-up step that creates one service while the application starts and registers it in the
 * application's {@link Locator} under the given type.
 */
public abstract class ServiceSetup<T> implements MailApplication.SetUpStep {

    private final Class<T> mServiceType;

    protected ServiceSetup(Class<T> serviceType) {
        mServiceType = serviceType;
    }

    public abstract T create(MailApplication application);

    @Override
    public void setUp(MailApplication application) {
        application.getLocator().register(mServiceType, create(application));
    }

}
