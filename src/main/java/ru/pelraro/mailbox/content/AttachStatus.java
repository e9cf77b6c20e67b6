package ru.pelraro.mailbox.content;

/**
 * The download statistics an attachment keeps in its table.
 */
public interface AttachStatus {

    int getTimesRequested();

    void incrementRequested();

    int getTimesDownloaded();

    void incrementDownloaded();

    /**
     * The name of the column that holds the attachment's row id.
     */
    String getIdColumn();
}
