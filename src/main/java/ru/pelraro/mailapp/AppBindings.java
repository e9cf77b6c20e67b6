package ru.pelraro.mailapp;

/**
 * Values of this app build that code without a Context reads, such as the domain the session
 * cookie is set for. {@code MailAppSetup} binds them while the application starts.
 */
public final class AppBindings {

    /** The app's settings that code without a Context needs. */
    public interface Settings {

        /** The mail web domain the Mpop session cookie is set for. */
        String getCookieDomain();
    }

    public static Settings settings;

    private AppBindings() {
    }
}
