package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * The list row of a message brought in line with its opened content: the subject the content
 * holds and whether it has files to open. The row is written only when one of them changed. The
 * read state and the flags stay as the list has them (the content keeps no readable copy of them).
 */
class ListItem {

    private final Dao<MailMessage, Integer> mMessageDao;
    private final MailMessageContent mContent;
    private final Configuration mConfiguration;

    ListItem(Dao<MailMessage, Integer> messageDao, MailMessageContent content, Configuration configuration) {
        mMessageDao = messageDao;
        mContent = content;
        mConfiguration = configuration;
    }

    void update(MailMessage message) throws SQLException {
        boolean changed = false;
        // A subject column that was not loaded is null and leaves the row's subject alone.
        String subject = mContent.getSubject();
        if (subject != null && !subject.equals(message.getSubject())) {
            message.setSubject(subject);
            changed = true;
        }
        boolean hasAttach = mContent.getAttachCount() > 0;
        if (hasAttach != message.hasAttach()) {
            message.setHasAttaches(hasAttach);
            changed = true;
        }
        if (changed) {
            mMessageDao.update(message);
        }
    }
}
