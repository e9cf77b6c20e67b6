/*
 * Serves as the base for database commands on NewMailPush rows keyed by a string id, run on the
 * "DATABASE" single-command executor. The command's where clause comes entirely from the
 * subclass's createBaseWhere. createProfileWhere is a helper that starts a clause restricting rows
 * to the params' profile id. It uses the same statement builder provider that is passed to the
 * parent.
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

public abstract class PushDbCommandBase<T extends PushDbCommandBase.PushParams, B extends StatementBuilder<NewMailPush, String>>
        extends BaseRequestExecutorDbCmd<T, NewMailPush, String, B> {

    private final StatementBuilderProvider<NewMailPush, String, B> builderProvider;

    public PushDbCommandBase(Context context, T params,
                             StatementBuilderProvider<NewMailPush, String, B> statementBuilderProvider) {
        super(context, NewMailPush.class, params, statementBuilderProvider);
        // The provider is also kept here because the parent's copy isn't reachable from
        // createProfileWhere.
        builderProvider = statementBuilderProvider;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    protected Where<NewMailPush, String> createProfileWhere() throws SQLException {
        // Each call asks the provider's builder for its where object and adds an equality on
        // "profile_id"; callers can chain further conditions onto the returned clause.
        Where<NewMailPush, String> where = builderProvider.getStatementBuilder().where();
        where.eq("profile_id", getParams().getProfileId());
        return where;
    }

    @Override
    protected Where<NewMailPush, String> createWhere() throws SQLException {
        // The profile filter is not added automatically; a subclass applies it only by using
        // createProfileWhere inside createBaseWhere.
        return createBaseWhere();
    }

    protected abstract Where<NewMailPush, String> createBaseWhere() throws SQLException;

    /**
     * Carries only the profile id that createProfileWhere filters on.
     */
    public static class PushParams {

        private final String profileId;

        public PushParams(String profileId) {
            this.profileId = profileId;
        }

        public String getProfileId() {
            return profileId;
        }
    }
}
