/*
 * Fetches address-book suggestions for a search query with a GET that sends the query as q, and
 * turns the reply into a list of SearchSuggestion. parseStatus hands the JSON to the static
 * parseSuggestions and wraps its list in OkData. Any JSON error becomes a PostExecuteException, so
 * a malformed reply gives no partial list.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the server's address book for the people whose name or address contains the query typed
 * into the search; each suggestion carries the server's weight for that person.
 */
@UrlPath(segments = {"api", "v1", "addressbook", "suggest"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "GetSuggestionsRequestCommand", logLevel = Level.D)
public class GetSuggestionsRequestCommand extends BaseServerCommand<GetSuggestionsRequestCommand.Params, GetSuggestionsRequestCommand.OkData> {

    public GetSuggestionsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected OkData parseStatus(JSONObject response) throws PostExecuteException {
        try {
            return new OkData(parseSuggestions(response));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The people of an address book reply ({"body": {"contacts": [{"name", "email", "weight"}]}}).
     */
    static List<SearchSuggestion> parseSuggestions(JSONObject response) throws JSONException {
        // A reply without a body or without contacts throws here, which fails the whole command.
        JSONArray contacts = response.getJSONObject("body").getJSONArray("contacts");
        List<SearchSuggestion> suggestions = new ArrayList<>();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            // The email is required, and a contact without one fails the whole reply; the name may
            // be missing, and a missing weight counts as 0.
            suggestions.add(new SearchSuggestion(contact.optString("name"), contact.getString("email"), contact.optDouble("weight", 0)));
        }
        // The list keeps the server's order; nothing is sorted or deduplicated here.
        return suggestions;
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.GET, name = "q")
        private final String mQuery;

        public Params(MailboxContext mailboxContext, String query) {
            super(mailboxContext);
            mQuery = query;
        }
    }

    public static class OkData {

        /**
         * Held and returned as given, without a copy.
         */
        private final List<SearchSuggestion> mSuggestions;

        public OkData(List<SearchSuggestion> suggestions) {
            mSuggestions = suggestions;
        }

        public List<SearchSuggestion> getSuggestions() {
            return mSuggestions;
        }
    }
}
