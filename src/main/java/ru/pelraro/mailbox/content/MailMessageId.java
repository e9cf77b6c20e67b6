package ru.pelraro.mailbox.content;

/**
 * Something that points at one mail message by its server id.
 */
public interface MailMessageId {

    String getMailMessageId();
}
