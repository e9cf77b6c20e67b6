package ru.pelraro.fragments.mailbox.newmail;

/**
 * The fields of the message that a reply quotes or a forward carries.
 */
public interface MessageContent {

    String getFromFull();

    String getFrom();

    String getTo();

    String getCC();

    String getSubject();

    String getBodyHTML();

    String getBodyPlain();

    long getFullDate();
}
