/*
 * Static factories hand a folder list the entity manager factory it loads items from: one for
 * single messages and one for threads, both keyed by a Long id. A new factory is made on every
 * call.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;
import ru.pelraro.mailbox.content.impl.ThreadsManagerFactory;

/**
 * The entity managers a folder's list takes its items from: messages or threads.
 */
public final class MailboxDataFactory {

    /**
     * The private constructor keeps the class static-only.
     */
    private MailboxDataFactory() {
    }

    public static EntityManagerFactory<MailMessage, Long> forMessages() {
        return new MessagesManagerFactory();
    }

    public static EntityManagerFactory<MailThreadRepresentation, Long> forThreads() {
        return new ThreadsManagerFactory();
    }
}
