package ru.pelraro.mailbox.content;

/**
 * An attachment that can be downloaded in advance to a local file.
 */
public interface PrefetchableAttach {

    void setPrefetchPath(String path);

    String getPrefetchPath();
}
