package ru.pelraro.mailapp.service.background;

/**
 * Told when a service started through {@link ForegroundStarter} has handled its intent.
 */
public interface ServiceFinishedListener {

    void onServiceFinished();
}
