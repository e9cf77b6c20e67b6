/*
 * Exposes an unread state and the name of the field that stores it.
 */
package ru.pelraro.mailbox.cmd;

public interface ReadMarkable {

    boolean isUnread();

    void setUnread(boolean unread);

    String getReadMarkableFieldName();
}
