package ru.pelraro.fragments.mailbox.newmail;

/**
 * The message a compose screen's web view client is loaded for (the quoted original of a reply
 * or forward).
 */
public interface NewMailListener {
}
