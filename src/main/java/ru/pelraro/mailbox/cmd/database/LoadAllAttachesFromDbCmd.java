package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Lists every stored attachment of every account with the message it belongs to (account,
 * message id, sender), the data its prefetched file is found by. The list is the response's
 * result object.
 */
public class LoadAllAttachesFromDbCmd extends DatabaseCommand<Void, MailMessageContent, Integer> {

    public LoadAllAttachesFromDbCmd(Context context) {
        super(context, MailMessageContent.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        List<AttachmentHelper.AttachFileInfo> files = new ArrayList<>();
        for (MailMessageContent content : dao.queryForAll()) {
            for (Attach attach : content.getAttachList()) {
                files.add(new AttachmentHelper.AttachFileInfo(content.getAccount(), content.getId(), content.getFrom(), attach));
            }
        }
        return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>((Object) files);
    }
}
