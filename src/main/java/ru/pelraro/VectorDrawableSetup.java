package ru.pelraro;

import android.support.v7.app.AppCompatDelegate;

/**
 * Lets vector drawables be used from resources (compound drawables, selectors) on every
 * Android version.
 */
class VectorDrawableSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
