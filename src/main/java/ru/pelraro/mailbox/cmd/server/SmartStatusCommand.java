/*
 * Requests the smart thread status for one folder page and turns the JSON reply into a
 * StatusResult. The Params fields are the request inputs. parseStatus reads body.folders,
 * body.threads, body.threads_mode_enabled and the top-level last_modified, and rejects the reply
 * if the folder list is incomplete. Subclasses choose the item type through buildItems.
 * getCustomDelegate installs StatusDelegate so that folder errors become specific statuses instead
 * of a plain bad request.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.parser.FolderParser;
import ru.pelraro.mailbox.cmd.server.parser.MailboxResponseParser;
import ru.pelraro.mailbox.cmd.server.parser.MailboxResponseParser.ParseResult;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.util.ContextProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"api", "v1", "m", "threads", "status", "smart"})
@ApiMode(value = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SmartStatusCommand", logLevel = Level.D)
public abstract class SmartStatusCommand<T> extends BaseServerCommand<SmartStatusCommand.Params, SmartStatusCommand.StatusResult<T>> {

    private static final Log log = Log.getLog(SmartStatusCommand.class);

    public SmartStatusCommand(Context context, Params params) {
        super(context, params, null);
    }

    protected CommandDelegateBase<Params, StatusResult<T>>.Delegate createDelegate() {
        return new StatusDelegate();
    }

    // Any missing or mistyped key throws JSONException, which is logged and rethrown as
    // PostExecuteException, so a partial reply never yields a result. Folders are parsed first, so
    // an incomplete folder list stops parsing before any thread is read.
    @Override
    protected StatusResult<T> parseStatus(JSONObject response) throws PostExecuteException {
        log.d("Smart status response: " + response.toString());
        try {
            JSONObject body = response.getJSONObject("body");

            Collection<MailBoxFolder> folders = parseFolders(body.getJSONArray("folders"));
            ParseResult parseResult = parseThreads(body.getJSONArray("threads"));
            // last_modified comes from the top-level response, not from body like the other
            // fields.
            long lastModified = response.getLong("last_modified");

            boolean threadsModeEnabled = body.getBoolean("threads_mode_enabled");

            // One ParseResult feeds both the subclass items and the meta-threads, so both describe
            // the same thread list.
            return new StatusResult<>(buildItems(parseResult), folders, parseResult.getMetaThreads(), lastModified, threadsModeEnabled);
        } catch (JSONException e) {
            log.e(e.toString());
            throw new PostExecuteException(e);
        }
    }

    // If MissingFolderChecker finds the folder list incomplete, the whole status parse fails, and
    // its description is used both for the log and as the exception message.
    private Collection<MailBoxFolder> parseFolders(JSONArray array) throws PostExecuteException, JSONException {
        List<MailBoxFolder> resultFolders = new FolderParser(getMailboxContext(), new ContextProvider(getContext())).parse(array);
        MissingFolderChecker checker = new MissingFolderChecker(resultFolders);
        if (checker.isComplete()) {
            return resultFolders;
        }
        log.e(checker.describeMissing());
        throw new PostExecuteException(checker.describeMissing());
    }

    private ParseResult parseThreads(JSONArray array) throws JSONException {
        // The profile login and the raw snippet limit from Params configure the thread parser.
        return new MailboxResponseParser(getMailboxContext().getProfile().getLogin(), getParams().getSnippetLimit()).parse(array);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    // Turns the parsed threads into the items that StatusResult.getKeys exposes; it runs only
    // after folders and threads have parsed without error.
    protected abstract Collection<T> buildItems(ParseResult parseResult);

    private class StatusDelegate extends BaseServerCommand<Params, StatusResult<T>>.ResponseDelegate {

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // Drops the stored folder login for the requested folder before reporting access
            // denied for that same folder id.
            getMailboxContext().clearFolderLogin(getParams().getFolderId());
            return new CommandStatus.FOLDER_ACCESS_DENIED(getParams().getFolderId());
        }

        @Override
        public CommandStatus<?> onBadRequest(JSONObject answerBody) {
            // A folder error object decides the status. not_exists maps to folder-not-exist for
            // the requested folder, and not_open maps to access denied for the folder id in its
            // value field. Any other error, or a body without folder, yields BAD_REQUEST carrying
            // the body. A JSONException, such as a folder object lacking error, falls through to
            // BAD_REQUEST with null, as does a null body.
            if (answerBody != null) {
                try {
                    if (answerBody.has("folder")) {
                        JSONObject errorFolderBody = answerBody.getJSONObject("folder");
                        String error = errorFolderBody.getString("error");
                        if (error.equals("not_exists")) {
                            return new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(getParams().mFolderId);
                        }
                        if (error.equals("not_open")) {
                            Long value = errorFolderBody.getLong("value");
                            return new CommandStatus.FOLDER_ACCESS_DENIED(value);
                        }
                    }
                    return new CommandStatus.BAD_REQUEST<>(answerBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return new CommandStatus.BAD_REQUEST<>(null);
        }
    }

    // Holds one parsed status reply. Items and folders are wrapped in unmodifiable views, so
    // callers can't change them through the result, while threads are kept as passed in. Null
    // items or folders make the constructor throw NullPointerException.
    public static class StatusResult<T> implements SyncResult2<T, MailBoxFolder>  {
        private final boolean threadsModeEnabled;
        private final Collection<T> items;
        private final Collection<MailBoxFolder> folders;
        private final Collection<MetaThread> threads;
        private final long lastModified;

        public StatusResult(Collection<T> items, Collection<MailBoxFolder> folders, Collection<MetaThread> threads, long lastModified, boolean threadsModeEnabled) {
            this.folders = Collections.unmodifiableCollection(folders);
            this.items = Collections.unmodifiableCollection(items);
            this.threads = threads;
            this.lastModified = lastModified;
            this.threadsModeEnabled = threadsModeEnabled;
        }

        @Override
        public Collection<T> getKeys() {
            return items;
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

        public Collection<MetaThread> getThreads() {
            return threads;
        }

        public boolean isThreadsModeEnabled() {
            return threadsModeEnabled;
        }
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(name = "limit")
        private final int mCount;
        @Param(name = "offset")
        private final int mOffset;
        @Param(name = "folder")
        private final long mFolderId;
        @Param(name = "snippet_limit", alias = "getSnippetLimitValue")
        private final int mSnippetLimit;
        @Param(name = "last_modified")
        private final long mLastModified;
        /**
         * Stays null unless the request was started manually.
         */
        @Param(name = "refresh_mailbox")
        @Nullable
        private final Integer mRefreshMailbox;


        public Params(LoadMailsParams<Long> loadMailsParams, int snippetLimit, RequestInitiator initiator) {
            super(loadMailsParams.getMailboxContext());
            mLastModified = prepareLastModified(loadMailsParams);
            mCount = loadMailsParams.getLimit();
            mOffset = loadMailsParams.getOffset();
            mFolderId = loadMailsParams.getContainerId();
            mSnippetLimit = snippetLimit;
            mRefreshMailbox = prepareRefreshMailbox(initiator);
        }


        // Only the first page sends the stored last-modified value; later pages send 1
        private long prepareLastModified(LoadMailsParams<Long> loadMailsParams) {
            // For example, offset 0 with a stored value of 5000 sends 5000, while offset 20 sends
            // 1 whatever is stored.
            if (loadMailsParams.getOffset() == 0)
                return loadMailsParams.getLastModified();
            else {
                return 1;
            }
        }

        @Nullable
        private Integer prepareRefreshMailbox(RequestInitiator initiator) {
            // Only RequestInitiator.MANUAL gives 1. Any other initiator, including null, gives
            // null, because equals is called on the constant.
            return RequestInitiator.MANUAL.equals(initiator) ? 1 : null;
        }

        @Nullable
        public Integer getRefreshMailbox() {
            return mRefreshMailbox;
        }

        public int getCount() {
            return mCount;
        }

        public int getOffset() {
            return mOffset;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public int getSnippetLimit() {
            return mSnippetLimit;
        }

        @Nullable
        public Integer getSnippetLimitValue() {
            // A limit of 0 becomes null. The snippet_limit param names this method as its alias,
            // while getSnippetLimit keeps returning the raw int that the thread parser uses.
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public MailboxProfile getProfile() {
            return getMailboxContext().getProfile();
        }
    }
}
