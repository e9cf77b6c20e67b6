package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * SQL pieces shared by the database commands.
 */
public final class DbConstants {

    /**
     * A mail thread that no folder shows any more: no representation refers to it.
     */
    public static final String OBSOLETE_THREADS_CONDITION = "id NOT IN (SELECT " + MailThreadRepresentation.COL_NAME_MAIL_THREAD
            + " FROM " + MailThreadRepresentation.TABLE_NAME + ")";

    private DbConstants() {
    }
}
