/*
 * Looks up which stored filters match the given filter parameters for the account's login, through
 * one CheckFilterExisting database command. The public constructor passes no exclusion, while the
 * protected one lets subclasses pass a filter to leave out. When that command's status is OK, its
 * response object is kept as a list of strings and returned by getExistingFilters.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.database.CheckFilterExisting;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterExistenceCommand extends BaseMailboxCommand {

    /**
     * Null until a successful check, and stays null when the check fails, so callers must tell
     * null apart from an empty list.
     */
    private List<String> existingFilters;

    public FilterExistenceCommand(Context context, MailboxContext mailboxContext, FilterParameters filterParameters) {
        this(context, mailboxContext, filterParameters, null);
    }

    protected FilterExistenceCommand(Context context, MailboxContext mailboxContext, FilterParameters filterParameters, String filterExclude) {
        super(context, mailboxContext);
        // The login is read from the profile at construction, so the profile must already be
        // available then.
        addCommand(new CheckFilterExisting(context, new CheckFilterExisting.Params(mailboxContext.getProfile().getLogin(), filterParameters, filterExclude)));
    }

    public List<String> getExistingFilters() {
        return existingFilters;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof CheckFilterExisting) {
            if (DatabaseCommand.statusOK(result)) {
                // Unchecked cast: the response object is assumed to be a List of String.
                existingFilters = (List<String>) ((AsyncDbHandler.CommonResponse) result).getObj();
            }
        }
        return result;
    }

}
