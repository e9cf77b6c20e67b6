/*
 * Fetches search suggestions for a query by queuing one GetSuggestionsRequestCommand. When that
 * command returns OK, the suggestions from its OK data are copied into this command's list.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetSuggestionsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class SuggestionsCommand extends BaseMailboxCommand {
    /**
     * Starts empty and is replaced, not appended to, on an OK response. getSuggestions therefore
     * returns an empty list until then, and after a non-OK response.
     */
    private List<SearchSuggestion> suggestions = new ArrayList<>();

    public SuggestionsCommand(Context context, MailboxContext params, String query) {
        super(context, params);
        addCommand(new GetSuggestionsRequestCommand(context, new GetSuggestionsRequestCommand.Params(params, query)));
    }

    @Nullable
    public List<SearchSuggestion> getSuggestions() {
        return suggestions;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext executor) {
        T result = super.onExecuteCommand(cmd, executor);

        if (cmd instanceof GetSuggestionsRequestCommand && result instanceof CommandStatus.OK) {
            GetSuggestionsRequestCommand.OkData okData = ((GetSuggestionsRequestCommand) cmd)
                    .getOkData((CommandStatus.OK) result);
            // Copied into a new list, so the returned list is separate from the one held in the
            // response data.
            suggestions = new ArrayList<>(okData.getSuggestions());
        }
        return result;
    }
}
