/*
 * Declares the getters a mail list entry exposes: sender and recipients as raw strings and as
 * ParsedAddress, subject, dates, priority, reply, forward and attachment flags, snippet, folder id
 * and transaction category, plus inherited id contracts.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import ru.pelraro.mailbox.cmd.FolderValidator;
import ru.pelraro.utils.address.ParsedAddress;

public interface MailItem<ID extends Comparable<ID>> extends BaseColumns, Serializable, FolderValidator, Identifier<ID>,
        MailMessageId, RawId<Integer> {

    String getFrom();

    String getTo();

    String getSubject();

    Date getDate();

    long getSendDate();

    MailPriority getPriority();

    boolean isForwarded();

    boolean isReplied();

    boolean hasAttach();

    String getSnippet();

    long getFolderId();

    MailItemTransactionCategory getTransactionCategory();

    ParsedAddress getParsedFrom();

    ParsedAddress getParsedTo();
}
