package ru.pelraro.mailbox.content;

/**
 * Follows an ad's tracking link and opens where it leads, or the store page of the fallback
 * package when the link does not resolve.
 */
public interface AdsLinkTracker {

    AdsLinkTracker open(String fallbackPackage);
}
