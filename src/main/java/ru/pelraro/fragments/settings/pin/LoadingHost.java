package ru.pelraro.fragments.settings.pin;

/**
 * An activity that can show that work is in progress.
 */
public interface LoadingHost {
    void setLoading(boolean loading);
}
