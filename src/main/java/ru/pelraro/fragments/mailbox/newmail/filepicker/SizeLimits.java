package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * How large a picked file and how many picked files a message may take.
 */
public interface SizeLimits {

    long getMaxFileSize();

    int getMaxFileCount();
}
