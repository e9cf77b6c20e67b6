/*
 * Asks for address book suggestions within a search session by sending the session hash as the GET
 * parameter "hash". The suggestions parsed from the JSON reply are wrapped in SearchPeopleData.
 * Parsing is delegated to GetSuggestionsRequestCommand.parseSuggestions, so both commands read the
 * same reply shape, and a JSON error there becomes a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the people to suggest when a search starts (all of the address book, weighted by how
 * much mail was exchanged with each), within the search session the server handed out.
 */
@UrlPath(segments = {"api", "v1", "addressbook", "suggest"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SearchPeopleCommand", logLevel = Level.D)
public class SearchPeopleCommand extends BaseServerCommand<SearchPeopleCommand.Params, SearchPeopleCommand.SearchPeopleData> {

    public SearchPeopleCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected SearchPeopleData parseStatus(JSONObject response) throws PostExecuteException {
        try {
            // The whole reply object is handed over, so the shared parser alone decides where the
            // suggestion list sits inside it.
            return new SearchPeopleData(GetSuggestionsRequestCommand.parseSuggestions(response));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.GET, name = "hash")
        private final String mSessionHash;

        public Params(MailboxContext mailboxContext, String sessionHash) {
            super(mailboxContext);
            mSessionHash = sessionHash;
        }
    }

    public static class SearchPeopleData {

        private final List<SearchSuggestion> mSuggestions;

        public SearchPeopleData(List<SearchSuggestion> suggestions) {
            mSuggestions = suggestions;
        }

        /**
         * Returns the parsed list itself, with no copy made.
         */
        public List<SearchSuggestion> getSuggestions() {
            return mSuggestions;
        }
    }
}
