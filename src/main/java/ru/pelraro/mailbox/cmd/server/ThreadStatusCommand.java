/*
 * Fetches the status of one mailbox folder's threads from the server and turns the JSON reply into
 * threads, folders and a last-modified timestamp. Params takes folder, offset, limit and timestamp
 * from a LoadMailsParams, and alias getters compute the snippet_limit, last_modified and
 * refresh_mailbox query values. parseBody passes the reply to parseStatus, which parses threads
 * and folders with separate parsers and fails the command when MissingFolderChecker reports an
 * incomplete folder list. Bad-request replies go to the delegate from createDelegate, which turns
 * folder errors into specific statuses.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.parser.FolderParser;
import ru.pelraro.mailbox.cmd.server.parser.ThreadParser;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.ContextProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"api", "v1", "m", "threads", "status"})
@HostProvider(type = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logLevel = Level.D, logTag = "ThreadStatusRequest")
public class ThreadStatusCommand extends BaseServerCommand<ThreadStatusCommand.Params, ThreadStatusCommand.ThreadStatusData> {

    private static final Log log = Log.getLog(ThreadStatusCommand.class);

    public static class Params extends ServerCommandEmailParams {

        @Param(name = "folder")
        final long mFolderId;

        @Param(name = "offset")
        private final int mOffset;

        @Param(name = "limit")
        private final int mCount;

        /**
         * Sent through getSnippetLimit, which turns a stored 0 into null.
         */
        @Param(name = "snippet_limit", alias = "getSnippetLimit")
        private final Integer mSnippetLimit;

        @Param(name = "last_modified", alias = "getLastModified")
        private final long mLastModified;

		/**
		 * Sent as 1 only when getRefreshMailBoxQueryValue sees a MANUAL initiator, otherwise null.
		 */
		@Param(method = HttpMethod.GET, name = "refresh_mailbox", alias = "getRefreshMailBoxQueryValue")
		private static final int PARAM_VALUE_REFRESH_MAILBOX = 1;
		/**
		 * Not used by equals or hashCode, so two Params that differ only in initiator are equal.
		 */
		private final RequestInitiator mRequestInitiator;

		public Params(LoadMailsParams<Long> loadMailsParams, int snippetsLimit) {
			// A null initiator means the refresh_mailbox value is always null.
			this(loadMailsParams, snippetsLimit, null);
		}

        public Params(LoadMailsParams<Long> loadMailsParams, int snippetsLimit, RequestInitiator requestInitiator) {
            super(loadMailsParams.getMailboxContext());
            mLastModified = loadMailsParams.getLastModified();
            mFolderId = loadMailsParams.getContainerId();
            mOffset = loadMailsParams.getOffset();
            mCount = loadMailsParams.getLimit();
            // The int is autoboxed, so these constructors never leave mSnippetLimit null.
            mSnippetLimit = snippetsLimit;
			mRequestInitiator = requestInitiator;
		}

        public Integer getSnippetLimit() {
            // For example, a limit of 0 gives null and a limit of 20 gives 20.
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

		public Integer getRefreshMailBoxQueryValue() {
			// Calling equals on the constant lets a null initiator give null rather than throw.
			return RequestInitiator.MANUAL.equals(mRequestInitiator) ? PARAM_VALUE_REFRESH_MAILBOX : null;
		}

		/**
		 * Compares the superclass state plus folder, offset, count, raw last-modified and snippet
		 * limit.
		 */
		@Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mFolderId != params.mFolderId) return false;
            if (mOffset != params.mOffset) return false;
            if (mCount != params.mCount) return false;
            if (mLastModified != params.mLastModified) return false;
            // Null-safe check: equal when both limits are null or both hold equal values.
            return !(mSnippetLimit != null ? !mSnippetLimit.equals(params.mSnippetLimit) : params.mSnippetLimit != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the long into an int by XOR-ing its high and low 32 bits; the timestamp below
            // is folded the same way.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + mOffset;
            result = 31 * result + mCount;
            result = 31 * result + (mSnippetLimit != null ? mSnippetLimit.hashCode() : 0);
            result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
            return result;
        }

        public long getLastModified() {
            // Only the first page (offset 0) sends the stored timestamp. For example, stored 1500
            // with offset 0 sends 1500, and offset 50 sends 1 whatever is stored.
            return mOffset == 0 ? mLastModified : 1L; // Передаем last_modified = 1 при подгрузке тредов
        }
    }

    // Result of parseStatus: threads as keys, folders as values, and the reply's top-level
    // last_modified as the timestamp.
    public static class ThreadStatusData implements TimedPairedCollections<MailThread, MailBoxFolder> {

        private final Collection<MailThread> threads;

        private final Collection<MailBoxFolder> folders;

        private final long lastModified;

        public ThreadStatusData(Collection<MailThread> threads, Collection<MailBoxFolder> folders, long lastModified) {
            this.threads = threads;
            this.folders = folders;
            this.lastModified = lastModified;
        }

        @Override
        public Collection<MailThread> getKeys() {
            return threads;
        }

        @Override
        public Collection<MailBoxFolder> getValues() {
            return folders;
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

    @Override
    protected Object parseBody(JSONObject object) throws NetworkCommand.PostExecuteException {
        return parseStatus(object);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    public ThreadStatusCommand(Context context, Params params) {
        this(context, params, null);
    }

    public ThreadStatusCommand(Context context, Params params, CommandCallback callback) {
        super(context, params, callback);
    }

    // The anonymous ServerDelegate overrides only onBadRequest to look at a "folder" error object.
    protected ApiCommand<Params, ThreadStatusData>.Delegate createDelegate() {
        return new ServerDelegate() {
            @Override
            public CommandStatus<?> onBadRequest(JSONObject response) {
                if (response != null) {
                    try {
                        if (response.has("folder")) {
                            JSONObject property = response.getJSONObject("folder");
                            String cause = property.getString("error");
                            if (cause.equals("not_exists")) {
                                // Uses the folder id from the request's own params, not one from
                                // the reply.
                                return new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(getParams().mFolderId);
                            } else if (cause.equals("not_open")) {
                                // Here the denied folder id comes from the reply's "value" field.
                                Long folderId = property.getLong("value");
                                return new CommandStatus.FOLDER_ACCESS_DENIED(folderId);
                            }
                        }
                        // Reached when there is no "folder" key or its cause is neither value
                        // above. The full reply is kept in the status.
                        return new CommandStatus.BAD_REQUEST<>(response);
                    } catch (JSONException e) {
                        // A malformed folder object, such as one lacking an "error" string, lands
                        // here and falls through to the null-payload status.
                        e.printStackTrace();
                    }
                }
                // Also returned when the response itself is null.
                return new CommandStatus.BAD_REQUEST<>(null);
            }
        };
    }

    protected ThreadStatusData parseStatus(JSONObject response) throws NetworkCommand.PostExecuteException {
        log.d("Threads status response: " + response.toString());

        try {
            JSONObject bodyObject = response.getJSONObject("body");
            JSONArray threadsArray = bodyObject.getJSONArray("threads");
            JSONArray foldersArray = bodyObject.getJSONArray("folders");
            // Threads are parsed with the current profile's login.
            List<MailThread> threads = new ThreadParser(getMailboxContext().getProfile().getLogin()).parse(threadsArray);
            List<MailBoxFolder> folders = new FolderParser(getMailboxContext(), new ContextProvider(getContext())).parse(foldersArray);

            MissingFolderChecker checker = new MissingFolderChecker(folders);
            // Refuses partial folder data: the missing folders are logged and the command fails
            // with the same description.
            if (!checker.isComplete()) {
                log.e(checker.describeMissing());
                throw new NetworkCommand.PostExecuteException(checker.describeMissing());
            }
            // Read from the top level of the reply, not from "body".
            long lastModified = response.getLong("last_modified");
            return new ThreadStatusData(threads, folders, lastModified);
        } catch (JSONException e) {
            log.e(e.toString());
            throw new NetworkCommand.PostExecuteException(e);
        }
    }


}
