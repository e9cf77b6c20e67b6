package ru.pelraro.mailbox.content;

/**
 * Advertising shown in one place of the app: a set of banners or an interstitial.
 */
public interface Advertising {

    /**
     * The kind of advertising content.
     */
    enum Type {
        BANNERS,
        INTERSTITIAL
    }

    /**
     * The place of the app where the advertising is shown.
     */
    enum Location {
        FOLDER,
        THREAD,
        MESSAGE,
        MESSAGEBELOW,
        MSG_BODY,
        READ,
        SEND,
        SPLASH
    }

    Type getType();

    Location getLocation();
}
