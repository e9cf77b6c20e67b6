/*
 * Requests one page of a thread's messages and parses the reply into MailMessage objects. Params
 * maps the thread id, offset, limit, snippet limit and last-modified time to request parameters;
 * its getters drop a zero snippet limit and send a full-state marker for pages after the first.
 * parseStatus walks body.messages with a MessageParser built for the profile's login and wraps the
 * list, together with the reply's top-level last_modified, in ThreadMessagesData, whose folder
 * side is always empty. A 400 reply that carries an id field becomes THREAD_NOT_EXIST for the
 * requested thread; any other 400 stays BAD_REQUEST.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.parser.MessageParser;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * One page of the messages of a thread, newest first, with the server time the mailbox last
 * changed. A thread the server does not know gives THREAD_NOT_EXIST.
 */
@UrlPath(segments = {"api", "v1", "m", "threads", "messages"})
@HostProvider(type = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logLevel = Level.D, logTag = "ThreadMessagesCommand")
public class ThreadMessagesCommand extends BaseServerCommand<ThreadMessagesCommand.Params, ThreadMessagesCommand.ThreadMessagesData> {

    private static final Log LOG = Log.getLog(ThreadMessagesCommand.class);

    public static class Params extends ServerCommandEmailParams {

        @Param(name = "id")
        private final String mThreadId;

        /**
         * Index of the first message of the page; getLastModified depends on whether it is 0.
         */
        @Param(name = "offset")
        private final int mOffset;

        @Param(name = "limit")
        private final int mCount;

        /**
         * Boxed from the int constructor argument, so it is never null. The alias names
         * getSnippetLimit, the getter that turns 0 into null.
         */
        @Param(name = "snippet_limit", alias = "getSnippetLimit")
        private final Integer mSnippetLimit;

        /**
         * The raw value is kept here and compared by equals and hashCode, while the value sent
         * comes through getLastModified.
         */
        @Param(name = "last_modified", alias = "getLastModified")
        private final long mLastModified;

        public Params(LoadMailsParams<String> loadMailsParams, int snippetsLimit) {
            super(loadMailsParams.getMailboxContext());
            mThreadId = loadMailsParams.getContainerId();
            mOffset = loadMailsParams.getOffset();
            mCount = loadMailsParams.getLimit();
            mSnippetLimit = snippetsLimit;
            mLastModified = loadMailsParams.getLastModified();
        }

        public Integer getSnippetLimit() {
            // zero means no limit: the parameter is left out
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

        public long getLastModified() {
            // as with the threads: later pages ask for the full state
            return mOffset == 0 ? mLastModified : 1L;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mOffset == params.mOffset && mCount == params.mCount && mLastModified == params.mLastModified
                    && mThreadId.equals(params.mThreadId) && mSnippetLimit.equals(params.mSnippetLimit);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mThreadId.hashCode();
            result = 31 * result + mOffset;
            result = 31 * result + mCount;
            result = 31 * result + mSnippetLimit.hashCode();
            // Folds the high and low 32 bits of the long into an int, the usual hash for a long
            // field.
            result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
            return result;
        }
    }

    // Keeps the list that parseStatus built, as it is; getTimestamp returns the reply's
    // last_modified.
    public static class ThreadMessagesData implements TimedPairedCollections<MailMessage, MailBoxFolder> {

        private final Collection<MailMessage> messages;
        private final long lastModified;

        public ThreadMessagesData(Collection<MailMessage> messages, long lastModified) {
            this.messages = messages;
            this.lastModified = lastModified;
        }

        @Override
        public Collection<MailMessage> getKeys() {
            return messages;
        }

        @Override
        public Collection<MailBoxFolder> getValues() {
            return Collections.emptyList();
        }

        @Override
        public long getTimestamp() {
            return lastModified;
        }

        @Override
        public boolean isValid() {
            return false;
        }
    }

    public ThreadMessagesCommand(Context context, Params params) {
        super(context, params, null);
    }

    @Override
    protected ThreadMessagesData parseStatus(JSONObject object) throws NetworkCommand.PostExecuteException {
        try {
            JSONArray array = object.getJSONObject("body").getJSONArray("messages");
            MessageParser parser = new MessageParser(getMailboxContext().getProfile().getLogin(), 0);
            List<MailMessage> messages = new ArrayList<>();
            // Messages keep the order of the reply. Any malformed entry throws JSONException and
            // fails the whole page, not just that message.
            for (int i = 0; i < array.length(); i++) {
                messages.add(parser.parse(array.getJSONObject(i)));
            }
            // last_modified is read from the top level of the reply, not from body; if it is
            // missing, it throws just as a missing messages array does.
            return new ThreadMessagesData(messages, object.getLong("last_modified"));
        } catch (JSONException e) {
            LOG.e(e.toString());
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return new ServerDelegate() {
            @Override
            public CommandStatus<?> onBadRequest(JSONObject response) {
                // A null reply, or one without an id, falls through to the generic BAD_REQUEST
                // carrying the reply.
                if (response != null && response.has("id")) {
                    return new MailCommandStatus.THREAD_NOT_EXIST<>(getParams().mThreadId);
                }
                return new CommandStatus.BAD_REQUEST<>(response);
            }
        };
    }
}
