package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Gives the thread screen the loader of one thread's mails, keyed by the thread id.
 */
public class ThreadMessagesManagerFactory implements EntityManagerFactory<MailMessage, String> {

    @Override
    public EntityManager<MailMessage, String> create(DataManager dataManager) {
        return dataManager.getThreadMessagesLoader();
    }
}
