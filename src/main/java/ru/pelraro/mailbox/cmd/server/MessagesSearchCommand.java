/*
 * Runs a message search as a GET request and turns the JSON reply into one SearchResult page. The
 * Params fields become query params through their @Param annotations, and the search object goes
 * as a complex object rather than under one name. parseStatus reads body.messages and parses each
 * element with a single MessageParser. It pairs that list with body.total and the same search
 * object that was sent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.SearchResult;
import ru.pelraro.mailbox.cmd.server.parser.MessageParser;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Searches the account's mail through the new API: one page (offset, limit) of the messages that
 * match the search's fields, with the server's total count of matches.
 */
@UrlPath(segments = {"api", "v1", "messages", "search"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MessagesSearchCommand", logLevel = Level.D)
public class MessagesSearchCommand extends BaseServerCommand<MessagesSearchCommand.Params, SearchResult> {

    public MessagesSearchCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected SearchResult parseStatus(JSONObject response) throws PostExecuteException {
        try {
            // A missing "body", "messages" or "total", or a value of the wrong type, raises
            // JSONException, so a half-built page is never returned.
            JSONObject body = response.getJSONObject("body");
            JSONArray list = body.getJSONArray("messages");
            // One parser, made with the account login and 0, serves every element of the array.
            MessageParser parser = new MessageParser(getLogin(), 0);
            // Sized to the array up front; an empty "messages" array gives an empty list, and
            // "total" is still read.
            List<MailMessage> messages = new ArrayList<>(list.length());
            for (int i = 0; i < list.length(); i++) {
                messages.add(parser.parse(list.getJSONObject(i)));
            }
            // "total" counts all matches on the server, not this page, so it can exceed the list
            // size: with offset 20 and limit 20, a page of 20 messages may come with a total of
            // 45.
            return new SearchResult(messages, body.getInt("total"), getParams().mSearch);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        /**
         * This same object is handed back inside the SearchResult, so callers can match a result
         * to the search that produced it.
         */
        @Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
        private final MailboxSearch mSearch;
        @Param(method = HttpMethod.GET, name = "offset")
        private final int mOffset;
        @Param(method = HttpMethod.GET, name = "limit")
        private final int mLimit;
        @Param(method = HttpMethod.GET, name = "sort_order")
        private final int mSortOrder;

        public Params(MailboxContext mailboxContext, MailboxSearch search, int offset, int limit, int sortOrder) {
            super(mailboxContext);
            mSearch = search;
            mOffset = offset;
            mLimit = limit;
            mSortOrder = sortOrder;
        }
    }
}
