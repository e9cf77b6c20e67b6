/*
 * Takes a stored message's HTML body, runs it through HtmlFormatter, and writes the result into
 * the formatted body column of the row matching the message's id and account. Only that one column
 * is changed; the passed content object itself is left without the formatted body.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Formats the HTML body of a stored message for the reading screen and keeps the result in the
 * message's formatted body column; the response's object is the formatted body.
 */
public class FormatAndUpdateMailMessageBodyColumnCommand
        extends DatabaseCommand<MailMessageContent, MailMessageContent, Integer> {

    public FormatAndUpdateMailMessageBodyColumnCommand(Context context, MailMessageContent content) {
        super(context, MailMessageContent.class, content);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        MailMessageContent content = getParams();
        // A new formatter is built on each call, from parameters made with the command's Context.
        String formatted = new HtmlFormatter(new HtmlFormatter.FormatterParams(getContext()))
                .format(content.getBodyHTML()).getFormattedHtml();
        UpdateBuilder<MailMessageContent, Integer> update = dao.updateBuilder();
        // Matching on the account as well keeps a message with the same id in another account
        // unchanged.
        update.where().eq(MailMessageContent._ID, content.getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, content.getAccount());
        update.updateColumnValue(MailMessageContent.COL_NAME_FORMATTED_BODY_HTML, formatted);
        // The response has no item, the number of rows updated, and the formatted HTML. The HTML
        // is returned even when the count is 0 because no row matched.
        return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(null, update.update(), formatted);
    }
}
