package ru.pelraro.mailbox.content;

/**
 * Changes to single mails: each edit gives an editor of the mails with these ids.
 */
public interface MailManager {

    Editor<? extends Editor<?>> edit(String[] mailIds);

    Editor<? extends Editor<?>> edit(String mailId);
}
