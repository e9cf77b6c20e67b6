/*
 * Caches message headers and tells the shared indexed base class which header value answers each
 * CacheIndexField, so headers can be selected by account, folder, thread, flags, date and the
 * like.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * The message headers read so far.
 */
public class MailMessageCacheMap extends BaseIndexedCache<MailMessage, Integer> {

    /**
     * @return at most {@code limit} messages of the folder, in the messages' order
     */
    public List<MailMessage> getAll(Long folderId, int limit) {
        // Builds a query with one FOLDER condition whose value is the folder id, and lets the
        // builder apply the limit.
        return query(new IndexQuery.Builder(CacheIndexField.FOLDER, folderId).limit(limit).build());
    }

    @Override
    protected Object getIndexValue(CacheIndexField field, MailMessage message) {
        // Each case reads the header's own field. The flag cases give boxed booleans, and any
        // field without a case gives null as its index value.
        switch (field) {
            case ACCOUNT:
                return message.getAccountName();
            case FOLDER:
                return message.getFolderId();
            case THREAD:
                // This is the thread's string id, which MailThreadsCache compares with
                // MailThread.getId(). It is not the Integer row id that the threads cache is keyed
                // by.
                return message.getMailThreadId();
            case FROM:
                return message.getFrom();
            case TO:
                return message.getTo();
            case SUBJECT:
                return message.getSubject();
            case SNIPPET:
                return message.getSnippet();
            case IS_MARKED:
                return message.isFlagged();
            case IS_NEW:
                return message.isUnread();
            case HAS_ATTACH:
                return message.hasAttach();
            case DATE:
                return message.getDate();
            case TRANSACTION_CATEGORY:
                return message.getTransactionCategory();
            default:
                return null;
        }
    }
}
