package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Gives the mail lists the loader of a folder's mails.
 */
public class MessagesManagerFactory implements EntityManagerFactory<MailMessage, Long> {

    @Override
    public EntityManager<MailMessage, Long> create(DataManager dataManager) {
        return dataManager.getMessagesLoader();
    }
}
