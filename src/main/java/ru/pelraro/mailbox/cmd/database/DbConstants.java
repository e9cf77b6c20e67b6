package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * SQL conditions the database commands share.
 */
final class DbConstants {

    /**
     * A thread (row of "mail_thread") that no folder shows any more: it has no representation.
     */
    static final String OBSOLETE_THREADS_CONDITION = "NOT EXISTS (SELECT * FROM `" + MailThreadRepresentation.TABLE_NAME
            + "` WHERE `" + MailThreadRepresentation.TABLE_NAME + "`.`" + MailThreadRepresentation.COL_NAME_MAIL_THREAD
            + "` = `" + MailThread.TABLE_NAME + "`.`" + MailThread.COL_NAME_ID + "`)";

    private DbConstants() {
    }
}
