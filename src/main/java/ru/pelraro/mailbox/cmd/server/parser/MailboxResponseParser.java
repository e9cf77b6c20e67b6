/*
 * Sorts a JSON array of server results into messages, meta-threads and threads, collected in a
 * ParseResult. Each element is tested in a fixed order: a "base_message" key makes it a message,
 * otherwise metaThreadParser decides whether it is a meta-thread, and anything else goes to the
 * thread parser. The three sub-parsers are built once from the login, but the result field and the
 * message parser's current object are replaced on each call. Concurrent parse calls on one
 * instance therefore share that state.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MetaThread;

public class MailboxResponseParser {
    private final BaseMessageParser messageParser;
    private final MetaThreadParser metaThreadParser;
    private final ThreadParser threadParser;

    /**
     * Replaced at the start of every parse call and filled by parseObject, so each returned
     * ParseResult holds only that call's elements.
     */
    private ParseResult result;

    public MailboxResponseParser(String login, int multisearchFoldersCount) {
        messageParser = new BaseMessageParser(login, multisearchFoldersCount);
        metaThreadParser = new MetaThreadParser(login);
        threadParser = new ThreadParser(login);
    }

    /**
     * An empty array yields a ParseResult with three empty lists. Elements keep their array order
     * within each list.
     */
    public ParseResult parse(JSONArray results) throws JSONException {
        result = new ParseResult();
        for (int i = 0; i < results.length(); i++) {
            parseObject(results.getJSONObject(i));
        }
        return result;
    }

    /**
     * The order of checks decides overlaps: an object with "base_message" counts as a message even
     * if it would also pass the meta-thread test. An object that matches neither check is always
     * handed to the thread parser.
     */
    private void parseObject(JSONObject object) throws JSONException {
        if (messageParser.hasBaseMessage(object)) {
            MailMessage message = messageParser.parse(object);
            result.addMessage(message);
        } else if (metaThreadParser.isMetaThread(object)) {
            MetaThread metaThread = metaThreadParser.parse(object);
            result.addMetaThread(metaThread);
        } else {
            MailThread thread = threadParser.parse(object);
            result.addThread(thread);
        }
    }

    /**
     * Unwraps the nested "base_message" object for the normal message parse, but keeps the outer
     * wrapper so readValue can read from it.
     */
    private static class BaseMessageParser extends MessageParser {

        private JSONObject currentObject;

        private BaseMessageParser(String login, int multisearchFoldersCount) {
            super(login, multisearchFoldersCount);
        }

        private boolean hasBaseMessage(JSONObject object) {
            return object.has("base_message");
        }

        @Override
        public MailMessage parse(JSONObject object) throws JSONException {
            // readValue reads currentObject, so the wrapper has to be stored before delegating to
            // super.parse.
            this.currentObject = object;
            return super.parse(object.getJSONObject("base_message"));
        }

        // Reads from the wrapping object instead of the nested base message
        @Override
        protected String readValue(JSONObject object) throws JSONException {
            // The argument is ignored on purpose; the value comes from the wrapper saved in parse.
            return super.readValue(currentObject);
        }
    }

    /**
     * Collects the parsed items. The lists are returned directly rather than copied, and only the
     * enclosing parser can add to them.
     */
    public static class ParseResult {
        private final List<MailMessage> messages = new ArrayList<MailMessage>();
        private final List<MailThread> threads = new ArrayList<MailThread>();
        private final List<MetaThread> metaThreads = new ArrayList<MetaThread>();

        public List<MailMessage> getMessages() {
            return messages;
        }

        public List<MailThread> getThreads() {
            return threads;
        }

        public List<MetaThread> getMetaThreads() {
            return metaThreads;
        }

        private void addMessage(MailMessage message) {
            messages.add(message);
        }

        private void addThread(MailThread thread) {
            threads.add(thread);
        }

        private void addMetaThread(MetaThread metaThread) {
            metaThreads.add(metaThread);
        }
    }
}
