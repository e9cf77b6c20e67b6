/*
 * Caches thread representations and maps each CacheIndexField to the representation's own value,
 * so they can be selected the same way as headers.
 */
package ru.pelraro.mailbox.content.cache;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The thread representations (a thread as seen in one folder) read so far.
 */
public class MailThreadRepresentationCache extends BaseIndexedCache<MailThreadRepresentation, Integer> {

    @Override
    protected Object getIndexValue(CacheIndexField field, MailThreadRepresentation representation) {
        // The cases mirror MailMessageCacheMap field for field, except ACCOUNT, which a
        // representation takes from its thread rather than from itself.
        switch (field) {
            case ACCOUNT:
                // A representation may carry no thread object. ACCOUNT then indexes as null
                // instead of throwing a NullPointerException.
                return representation.getMailThread() == null ? null : representation.getMailThread().getAccountName();
            case FOLDER:
                return representation.getFolderId();
            case THREAD:
                return representation.getMailThreadId();
            case FROM:
                return representation.getFrom();
            case TO:
                return representation.getTo();
            case SUBJECT:
                return representation.getSubject();
            case SNIPPET:
                return representation.getSnippet();
            case IS_MARKED:
                return representation.isFlagged();
            case IS_NEW:
                return representation.isUnread();
            case HAS_ATTACH:
                return representation.hasAttach();
            case DATE:
                return representation.getDate();
            case TRANSACTION_CATEGORY:
                return representation.getTransactionCategory();
            default:
                return null;
        }
    }
}
