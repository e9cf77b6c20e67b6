package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.util.push.NewMailPush;

/**
 * Selects every stored push of the params profile; the provider says what is done with them.
 */
public class GetPushDbCommandInProfile<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<PushDbCommandBase.PushParams, B> {

    public GetPushDbCommandInProfile(Context context, PushParams params,
                                     StatementBuilderProvider<NewMailPush, String, B> statementBuilderProvider) {
        super(context, params, statementBuilderProvider);
    }

    @Override
    protected Where<NewMailPush, String> createBaseWhere() throws SQLException {
        return createProfileWhere();
    }
}
