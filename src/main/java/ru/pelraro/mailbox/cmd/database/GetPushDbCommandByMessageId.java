/*
 * Builds a NewMailPush condition for one profile and message id, on the "DATABASE" executor.
 * createBaseWhere extends the base class's profile condition with message_id equal to the given
 * id. The type parameter B, supplied through statementBuilderProvider, selects which ORMLite
 * statement builder the condition is built for.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.push.NewMailPush;

public class GetPushDbCommandByMessageId<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<GetPushDbCommandByMessageId.MessageParams, B> {


    public GetPushDbCommandByMessageId(Context context, MessageParams params, StatementBuilderProvider<NewMailPush, String, B> statementBuilderProvider) {
        super(context, params, statementBuilderProvider);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    protected Where<NewMailPush, String> createBaseWhere() throws SQLException {
        // The profile clause comes first and the message id is ANDed to it, so only pushes of that
        // profile with that message id match.
        return createProfileWhere().and().eq("message_id", getParams().messageId);
    }

    /**
     * Adds the message id to the profile id held by PushParams; no equals or hashCode is defined
     * here.
     */
    public static class MessageParams extends PushDbCommandBase.PushParams {

        private final String messageId;

        public MessageParams(String profileId, String messageId) {
            super(profileId);
            this.messageId = messageId;
        }

    }
}
