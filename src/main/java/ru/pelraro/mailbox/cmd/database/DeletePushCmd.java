package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;

import ru.pelraro.util.push.NewMailPush;

/**
 * Deletes the stored pushes of an account about a message that the server no longer has.
 */
public class DeletePushCmd extends GetPushDbCommandByMessageId<DeleteBuilder<NewMailPush, String>> {

    @SuppressWarnings("unchecked")
    public DeletePushCmd(Context context, DeletePushParams params) {
        super(context, params, new DeleteNewMailPushCommand());
    }

    public static class DeletePushParams extends MessageParams {

        public DeletePushParams(String messageId, String login) {
            super(login, messageId);
        }
    }
}
