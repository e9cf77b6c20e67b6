package ru.pelraro.fragments.mailbox.newmail;

/**
 * The message a reply or forward is written from; its fields are stored as the queued message's
 * "linked" fields.
 */
public interface LinkedMessageContent extends MessageContent, NewMailListener {

    String getBcc();
}
