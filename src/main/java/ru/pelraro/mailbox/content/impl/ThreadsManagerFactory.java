/*
 * Supplies the entity manager for thread representations keyed by Long by returning whatever the
 * data manager's getThreadsLoader gives.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Gives the thread lists the loader of a folder's threads.
 */
public class ThreadsManagerFactory implements EntityManagerFactory<MailThreadRepresentation, Long> {

    @Override
    public EntityManager<MailThreadRepresentation, Long> create(DataManager dataManager) {
        // This factory adds no state of its own.
        return dataManager.getThreadsLoader();
    }
}
