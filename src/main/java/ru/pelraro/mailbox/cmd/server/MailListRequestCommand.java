/*
 * Builds a request for one page of a folder's message list and turns the JSON array reply into a
 * list of folders and a list of messages. onPrepareUrl writes the folder id, page size and start
 * index from Params into the query string. On a successful response the handler first runs
 * parseResponse, which refills the shared folders field, and only then calls
 * containsRequestedFolder, which reads that field to pick between an OK status and a
 * folder-not-exist error. A folder-access-denied reply clears the stored login for the requested
 * folder.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.server.parser.MailMessageParser;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "checknew"}
)
@Deprecated
@LogConfig(logTag = "MailListRequestCommand", logLevel = Level.D)
public class MailListRequestCommand extends MailBaseCommand {

    // Set to the current login at the start of every parse, then stamped on each folder and handed
    // to the message parser.
    private String accountName;
    // Replaced by every parseResponse call and read by containsRequestedFolder, so a parse has to
    // happen before that check.
    private List<MailBoxFolder> folders;

    private final static Log log = Log.getLog(MailListRequestCommand.class);

    // Builds a new handler on each call.
    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    @Override
    @Analytics
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // A JSONException during the parse reaches the caller as a PostExecuteException.
        return parseResponse(response);
    }

    // Scans the last parsed folders for one whose id equals the requested mFolderId. For example,
    // with parsed ids 0 and 950 and a request for 950 it returns true. An empty list gives false.
    boolean containsRequestedFolder() {
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == ((Params) getParams()).mFolderId) {
                return true;
            }
        }
        return false;
    }

    // Maps server outcomes to command statuses, using the parsed folders to tell a missing folder
    // apart from success.
    protected CommandDelegateBase<MailListRequestCommand.Params, MailListRequestCommand.MailListResult>.ResponseHandler createDelegate() {
        return new DefaultResponseHandler() {
            @Override
            protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
                try {
                    // The parse must come first because it fills the folders field that the next
                    // line checks. A good reply that lacks the requested folder still ends as
                    // ERROR_FOLDER_NOT_EXIST carrying the id.
                    final MailListRequestCommand.MailListResult result = parseResponse(response);
                    return containsRequestedFolder() ? new CommandStatus.OK<>(result) :
                            new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(((Params) getParams()).mFolderId);
                } catch (NetworkCommand.PostExecuteException e) {
                    // A malformed reply becomes an ERROR status carrying the exception instead of
                    // escaping the handler.
                    return new CommandStatus.ERROR<>(e);
                }
            }

            @Override
            protected CommandStatus<?> onFolderAccessDenied() {
                // Forgets the stored login for the requested folder, then reports the denial with
                // the same id.
                getMailboxContext().clearFolderLogin(((Params) getParams()).mFolderId);
                return new CommandStatus.FOLDER_ACCESS_DENIED(((Params) getParams()).mFolderId);
            }
        };
    }

    // Reads the top-level array by position: entry 8 is the folder list and entry 9 is the message
    // list. Each entry in those lists is itself an array, given to MailBoxFolder or
    // MailMessageParser.
    @Analytics
    protected MailListResult parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // The folders and messages belong to the account of the params.
        accountName = getLogin();
        try {
            JSONArray jResponse = new JSONArray(response.getText());

            JSONArray jFolders = jResponse.getJSONArray(8);
            int foldersCount = jFolders.length();
            // A fresh list on each parse keeps folders from an earlier reply out of this result.
            folders = new ArrayList<>();

            for (int i = 0; i < foldersCount; i++) {
                JSONArray jFolder = jFolders.getJSONArray(i);
                MailBoxFolder folder = new MailBoxFolder(jFolder);
                folder.setAccountName(accountName);
                // the folder with this id is left out of the list
                if (folder.getId() != 500003L) {
                    folders.add(folder);
                }
            }

            JSONArray jMessages = jResponse.getJSONArray(9);
            int messagesCount = jMessages.length();
            List<MailMessage> msgList = new ArrayList<>();
            // One parser instance is reused for every message of the reply.
            MailMessageParser parser = new MailMessageParser(accountName, 0);

            for (int i = 0; i < messagesCount; i++) {
                final JSONArray jMessage = jMessages.getJSONArray(i);
                msgList.add(parser.parse(jMessage));
            }
            // The result and the folders field refer to the same list object.
            final MailListRequestCommand.MailListResult result = new MailListRequestCommand.MailListResult(msgList, folders);
            final Context context = getContext();
            Map<String, String> param = new LinkedHashMap<>();
            // When the context implements AnalyticsExempt no event is sent, and the result is
            // returned either way. The event carries the still-empty parameter map.
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context)
                        .sendEvent("MailListRequest_Event", param);
            }
            return result;
        } catch (JSONException e) {
            log.e("whtf???", e);
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws NetworkCommand.BadSessionException {
        // The parameters are appended in this order. For example, folder 7, count 20 and start 40
        // add folder=7&count=20&start_msg=40 between the fixed flags.
        return builder
                .appendQueryParameter("force", String.valueOf(1))
                .appendQueryParameter("sortby", String.valueOf("D"))
                .appendQueryParameter("folder", String.valueOf(((Params) getParams()).mFolderId))
                .appendQueryParameter("count", String.valueOf(((Params) getParams()).mCount))
                .appendQueryParameter("start_msg", String.valueOf(((Params) getParams()).mStartMsgIndex))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("noF", String.valueOf("N"))
                .appendQueryParameter("noMsg", String.valueOf("N"))
                .build();
    }

    // Stores the two lists it receives as they are.
    public static class MailListResult {
        private final List<MailMessage> messages;
        private final List<MailBoxFolder> folders;

        public MailListResult(List<MailMessage> messages, List<MailBoxFolder> folders) {
            this.messages = messages;
            this.folders = folders;
        }

    }

    // Describes the page to fetch: how many messages, from which index, and in which folder.
    public static class Params extends BaseParams {
        private final int mCount;
        private final int mStartMsgIndex;
        /**
         * Package-private so the command and its handler can read it directly.
         */
        final long mFolderId;


        public Params(MailboxContext context, int count, int startMsgIndex, long id) {
            super(context);
            mCount = count;
            mStartMsgIndex = startMsgIndex;
            mFolderId = id;
        }

        /**
         * Equal only for the exact same class with equal base params and equal count, start index
         * and folder id.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            if (!super.equals(o)) {
                return false;
            }

            Params params = (Params) o;

            if (mCount != params.mCount) return false;
            if (mFolderId != params.mFolderId) return false;
            if (mStartMsgIndex != params.mStartMsgIndex) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mCount;
            result = 31 * result + mStartMsgIndex;
            // Folds the 64-bit id into an int by XOR-ing its high and low halves, e.g. 0x100000002
            // gives 1 ^ 2 = 3.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }

    protected MailListRequestCommand() {
        // Hands null context and null params to the base constructor.
        super(null, null);
    }

}
