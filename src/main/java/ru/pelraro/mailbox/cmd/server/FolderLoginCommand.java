/*
 * Builds the folder-login request, sending a folder id and a URL-encoded password as GET
 * parameters, and turns the reply into a result. On success onPostExecuteRequest ignores the body
 * and wraps the FolderLogin taken from Params. On an error response the delegate from
 * createDelegate writes a localized password-error message into that same FolderLogin and returns
 * an ERROR status. The caller's FolderLogin object is therefore where both outcomes are visible.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@Authorization(factory = CommandApiFactories.ApiInterfaceFactory.class, type = "LEGACY_MPOP")
@LogConfig(logTag = "FolderLoginCommand", logLevel = Level.D)
@UrlPath(segments = {"cgi-bin", "folderlogin"})
public class FolderLoginCommand extends MailBaseCommand {

    private static final Log log = Log.getLog(FolderLoginCommand.class);

    public FolderLoginCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response networkResponse) throws PostExecuteException {
        return createResult(networkResponse);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    protected FolderLoginResult createResult(Response networkResponse) {
        return new FolderLoginResult(((Params) getParams()).getFolderLogin());
    }

    protected BaseCommand<Params, FolderLoginResult>.Delegate createDelegate() {
        return new ErrorDelegate() {
            // The message goes into the FolderLogin object held by Params, not into the returned
            // status.
            @Override
            protected CommandStatus<?> onError(Response networkResponse) {
                ((Params) FolderLoginCommand.this.getParams()).getFolderLogin()
                        .setError(FolderLoginCommand.this.getContext().getString(R.string.mailbox_folder_password_error));
                return new CommandStatus.ERROR();
            }
        };
    }

    public static class Params extends BaseParams {
        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "noredir")
        private static final String NO_REDIR = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "ajax")
        private static final String AJAX = String.valueOf(1);
        /**
         * Each alias string matches a getter in this class: getPassword and getFolder.
         */
        @Param(name = "password", method = HttpMethod.GET, alias = "getPassword")
        private String password;
        @Param(name = "folder", method = HttpMethod.GET, alias = "getFolder")
        private final FolderLogin folderLogin;

        public String getFolder() {
            // Returns the folder id as decimal text, e.g. id 42 gives "42".
            return String.valueOf(folderLogin.getFolderId());
        }

        /**
         * Encodes with UTF-8, e.g. "a b&c" becomes "a+b%26c"; every Java platform must support
         * UTF-8, so the null fallback is not reached in practice.
         */
        public String getPassword() {
            String result = null;
            try {
                result = URLEncoder.encode(folderLogin.getPassword(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
        }

        public Params(MailboxContext mailboxContext, FolderLogin folderLogin) {
            super(mailboxContext);
            this.folderLogin = folderLogin;
        }

        public FolderLogin getFolderLogin() {
            return folderLogin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Two Params are equal when super.equals holds and their FolderLogin objects are equal
            // or both null; the password field takes no part.
            if (folderLogin != null ? !folderLogin.equals(params.folderLogin) : params.folderLogin != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Mirrors equals: folds the FolderLogin hash, or 0 for null, into the base hash with
            // multiplier 31.
            result = 31 * result + (folderLogin != null ? folderLogin.hashCode() : 0);
            return result;
        }
    }

    public static class FolderLoginResult {
        private final FolderLogin folderLogin;

        public FolderLoginResult(FolderLogin folderLogin) {
            this.folderLogin = folderLogin;
        }
    }
}
