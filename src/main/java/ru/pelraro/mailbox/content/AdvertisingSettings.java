package ru.pelraro.mailbox.content;

/**
 * How banners are placed in a mail list: the first banner's position, the number of letters
 * between banners, the fewest letters a list needs to get a banner, how far ahead banners are
 * prepared, and where and when they may be refreshed.
 */
public interface AdvertisingSettings {

    int getFirstPosition();

    int getInterval();

    int getLetterInjectionMin();

    int getPrefetchDistance();

    boolean isForegroundReloadEnabled();

    boolean isFolderAllowed(long folderId);
}
