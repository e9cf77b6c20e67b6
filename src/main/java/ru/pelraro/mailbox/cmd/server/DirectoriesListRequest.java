/*
 * Parses the server's folder-list reply into MailBoxFolder objects for one account. The
 * constructor reads the login from the mailbox profile in Params. onPostExecuteRequest stamps that
 * login on every parsed folder, drops one folder id and stores the rest in a synchronized list. It
 * then checks them with MissingFolderChecker and returns a read-only view.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "DirectoriesListRequest", logLevel = Level.I)
@UrlPath(segments = {"cgi-bin", "checknew"})
public class DirectoriesListRequest extends MailBaseCommand {

    private static final Log log = Log.getLog(DirectoriesListRequest.class);

    // Shared result list, wrapped in Collections.synchronizedList so single calls on it are
    // synchronized; it leaves this class only through an unmodifiable view.
    private final List<MailBoxFolder> folders = Collections.synchronizedList(new ArrayList<MailBoxFolder>());
    private final String accountName;

    public DirectoriesListRequest(Context context, Params params) {
        this(context, params, null);
    }

    DirectoriesListRequest(Context context, Params params, CommandCallback callback) {
        super(context, params, callback);
        // The cast is needed because getParams returns the base type; the login is read once here
        // and copied onto each parsed folder.
        accountName = ((Params) getParams()).getMailboxContext().getProfile().getLogin();
    }

    private List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    protected List<MailBoxFolder> onPostExecuteRequest(Response networkResponse) throws PostExecuteException {
        final String network = networkResponse.getText();
        try {
            final JSONArray respond = new JSONArray(network);
            // the folder list is the element at index 8 of the response array
            final JSONArray folders = respond.getJSONArray(8);
            final int folderCount = folders.length();
            Vector<MailBoxFolder> result = new Vector<MailBoxFolder>();
            for (int i = 0; i < folderCount; i++) {
                JSONArray mailboxElement = folders.getJSONArray(i);
                MailBoxFolder folder = new MailBoxFolder(mailboxElement);
                folder.setAccountName(accountName);
                // A folder whose id is 500003 is left out of both the stored list and the
                // completeness check.
                if (folder.getId() != 500003L) {
                    result.addElement(folder);
                }
            }
            // Folders are stored before the completeness check, so when the check fails and the
            // exception is thrown they stay in this.folders.
            this.folders.addAll(result);
            final MissingFolderChecker missingFolderChecker = new MissingFolderChecker(result);
            if (!missingFolderChecker.isComplete()) {
                final String describeMissing = missingFolderChecker.describeMissing();
                log.e(describeMissing);
                throw new PostExecuteException(describeMissing);
            }
            return Collections.unmodifiableList(getFolders());
        } catch (JSONException e) {
            log.e("whtf???", e);
            throw new PostExecuteException();
        }
    }

    public static class Params extends BaseParams {
        @Param(name = "force")
        private static final String FORCE = String.valueOf(1);
        @Param(name = "mobile")
        private static final String MOBILE = String.valueOf(1);

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
