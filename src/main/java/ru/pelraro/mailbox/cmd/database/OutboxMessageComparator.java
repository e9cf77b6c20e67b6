package ru.pelraro.mailbox.cmd.database;

import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Orders the outbox as its list shows it: by send date, the latest first, since messages waiting
 * there have no server ids to sort by yet.
 */
public class OutboxMessageComparator implements Comparator<MailMessage> {

    @Override
    public int compare(MailMessage first, MailMessage second) {
        return Long.compare(second.getSendDate(), first.getSendDate());
    }
}
