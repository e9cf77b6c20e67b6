package ru.pelraro.fragments.settings.pin;

/**
 * The activity of a PIN screen as its fragments see it: the title of the screen and the key under
 * which the time of a PIN lock-out is kept for it.
 */
public interface ContentHost {

    CharSequence getTitle();

    String getLockTimeKey();
}
