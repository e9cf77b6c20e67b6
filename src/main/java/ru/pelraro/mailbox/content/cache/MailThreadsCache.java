package ru.pelraro.mailbox.content.cache;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;

/**
 * The threads read so far by their row id; a thread is also found by a message of it whose
 * header was read.
 */
public class MailThreadsCache extends ObjectsCache<Integer, MailThread> {

    private final MailMessageCacheMap mHeaders;

    MailThreadsCache(MailMessageCacheMap headers) {
        mHeaders = headers;
    }

    /**
     * @return the thread of the message with the server id, or {@code null}
     */
    public MailThread get(String messageId) {
        for (MailMessage message : mHeaders.getAll()) {
            if (messageId.equals(message.getId())) {
                return findThread(message.getMailThreadId(), message.getAccountName());
            }
        }
        return null;
    }

    private MailThread findThread(String threadId, String accountName) {
        for (MailThread thread : getAll()) {
            if (thread.getId() != null && thread.getId().equals(threadId)
                    && thread.getAccountName() != null && thread.getAccountName().equals(accountName)) {
                return thread;
            }
        }
        return null;
    }
}
