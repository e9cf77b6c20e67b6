/*
 * Sends a GET search request and turns the JSON reply into a SearchResult. The query carries the
 * json and mobile flags, page, count, snippet limit and the search object as a complex parameter.
 * The constructor reads the profile login and the search from Params. parseSearchResult uses that
 * login and the snippet limit to build one MailMessageParser, runs every message entry through it,
 * and returns the messages with the server's total count and the search. Any JSON shape error is
 * logged and rethrown as PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.SearchResult;
import ru.pelraro.mailbox.cmd.server.parser.MailMessageParser;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@Deprecated
@UrlPath(paths = {"cgi-bin", "gosearch"})
@LogConfig(logLevel = Level.I, logTag = "SearchMailsRequestCommand")
public class SearchMailsRequestCommand extends MailBaseCommand {

    private static final Log LOG = Log.getLog(SearchMailsRequestCommand.class);
    private final String login;
    private final MailboxSearch search;

    public SearchMailsRequestCommand(Context context, Params params) {
        this(context, params, null);
    }

    // Passing a null callback through the public constructor is allowed; getParams() must already
    // hold a Params here, or the casts below fail with ClassCastException.
    SearchMailsRequestCommand(Context context, Params params, CommandCallback callback) {
        super(context, params, callback);
        login = ((Params) getParams()).getMailboxContext().getProfile().getLogin();
        search = ((Params) getParams()).getSearch();
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // Delegates so subclasses can override parseSearchResult without touching the request
        // flow.
        return parseSearchResult(response);
    }

    @NonNull
    protected SearchResult parseSearchResult(Response response) throws PostExecuteException {
        try {
            JSONArray searchResponse = new JSONArray(response.getText());

            // element 2 holds the total count at index 1 and the message list at index 2
            JSONArray messagesPart = searchResponse.getJSONArray(2);

            int totalCount = messagesPart.getInt(1);
            JSONArray list = messagesPart.getJSONArray(2);
            int size = list.length();
            List<MailMessage> messages = new ArrayList<MailMessage>(size);
            // One parser is reused for all entries, since login and snippet limit are the same for
            // every message in a reply.
            MailMessageParser helper = new MailMessageParser(login, ((Params) getParams()).mSnippetLimit);
            JSONArray message;
            // Each entry must itself be a JSON array; if one entry fails, the whole result is
            // discarded rather than returning a partial list.
            for (int i = 0; i < size; i++) {
                message = list.getJSONArray(i);
                messages.add(helper.parse(message));
            }
            // The total count can exceed messages.size(), because the list holds only the
            // requested page.
            return new SearchResult(messages, totalCount, search);
        } catch (JSONException e) {
            LOG.e("whtf??", e);
            throw new PostExecuteException(e);
        }
    }


    public static class Params extends BaseParams {

        @Param(method = HttpMethod.GET, name = "json")
        private static final String PARAM_VALUE_JSON = "Y";

        @Param(method = HttpMethod.GET, name = "mobile")
        private static final int PARAM_VALUE_MOBILE = 1;

        @Param(method = HttpMethod.GET, name = "count")
        private final Integer mCount;
        @Param(method = HttpMethod.GET, name = "page")
        private final Integer mPage;
        /**
         * The query value comes from getSnippetLimitQueryValue, not from the raw field.
         */
        @Param(method = HttpMethod.GET, name = "snippet_limit", required = true, alias = "getSnippetLimitQueryValue")
        private final Integer mSnippetLimit;

        @Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
        private final MailboxSearch mSearch;

        public Params(MailboxContext mailboxContext, int page, int count, int snippetLimit, MailboxSearch search) {
            super(mailboxContext);
            mCount = count;
            mPage = page;
            mSnippetLimit = snippetLimit;
            mSearch = search;
        }

        public int getCount() {
            return mCount;
        }

        public int getPage() {
            return mPage;
        }

        public Integer getSnippetLimitQueryValue() {
            // A zero limit is reported as null instead of 0, e.g. 0 gives null while 150 gives
            // 150.
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

        public Integer getSnippetLimit() {
            return mSnippetLimit;
        }

        public MailboxSearch getSearch() {
            return mSearch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // These Integer fields are never null, because the constructor boxes plain int
            // arguments, so calling equals on them directly is sound.
            if (!mCount.equals(params.mCount)) return false;
            if (!mPage.equals(params.mPage)) return false;
            if (!mSnippetLimit.equals(params.mSnippetLimit)) return false;
            // Two null searches count as equal, and a null and a non-null search do not.
            return !(mSearch != null ? !mSearch.equals(params.mSearch) : params.mSearch != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mCount;
            result = 31 * result + mPage;
            result = 31 * result + mSnippetLimit;
            result = 31 * result + (mSearch != null ? mSearch.hashCode() : 0);
            return result;
        }
    }
}
