/*
 * Lets an object report whether it is flagged, change that state and name the field that stores
 * it.
 */
package ru.pelraro.mailbox.cmd;

public interface Flaggable {
    String getFlagMarkableFieldName();
    boolean isFlagged();
    void setFlagged(boolean flag);
}
