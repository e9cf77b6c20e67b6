package ru.pelraro;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.utils.Locator;

/**
 * What the application object offers the rest of the app: its service locator (so
 * {@link Locator#from} finds it from any context), the account store and the analytics listener.
 */
public interface AppServices extends Locator.Host {

    AccountStore getAccountManagerWrapper();

    AnalyticsListener getAnalyticsLogger();
}
