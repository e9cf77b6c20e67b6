/*
 * Sends a POST request to the attachment host asking the server to delete one uploaded file, then
 * only logs the server's reply. Params holds the message and file ids, and its annotated fields
 * become the request parameters: func_name and data go as GET parameters, and message, ajax_call
 * and data go as POST parameters.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RemoveAttachmentCmd")
@UrlPath(segments = {"cgi-bin", "attach_upload2"})
@HostConfig(name = "attach", defaultScheme = com.my.mail.R.string.auth_default_scheme, defaultHost = com.my.mail.R.string.auth_default_host)
@Authorization(type = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
public class RemoveAttachmentCmd extends PostServerRequest {

    private static final Log LOG = Log.getLog(RemoveAttachmentCmd.class);

    @Override
	protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // The response is not parsed and nothing is thrown, so a rejected delete still returns an
        // empty CommandResult, just as a successful one does.
        return logResponse(response);
    }

	public RemoveAttachmentCmd(Context context, Params params) {
		super(context, params);
	}

	protected CommandResult logResponse(NetworkCommand.Response response) {
        LOG.d("Server response on file (fileId = " + ((Params) getParams()).mFileId + ") deleting : " +
                "response string = " + response.getText() +
                ", status code = " + response.getStatusCode() +
                ", error = " + response.getException());
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "message")
        private final String mMessageId;

        @Param(method = HttpMethod.GET, name = "func_name")
        private static final String FUNC_NAME = "cbHardDeleteFile";

        /**
         * Both this field and mFileId use the name data, one sent with GET and the other with
         * POST.
         */
        @Param(method = HttpMethod.GET, name = "data", required = true)
        private String mData;

        @Param(method = HttpMethod.POST, name = "ajax_call")
        private static final String AJAX_CALL = "1";

        @Param(method = HttpMethod.POST, name = "data", required = true)
        private final String mFileId;

        public Params(MailboxContext context, String messageId, String fileId) {
            super(context);
            mMessageId = messageId;
            mFileId = fileId;
        }

        public String getFileId() {
            return mFileId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality also depends on the superclass state, so two commands for the same file but
            // different contexts may differ. The static constants and mData are not compared.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mFileId != null ? !mFileId.equals(params.mFileId) : params.mFileId != null) return false;
            if (mMessageId != null ? !mMessageId.equals(params.mMessageId) : params.mMessageId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
            result = 31 * result + (mFileId != null ? mFileId.hashCode() : 0);
            return result;
        }

        public String getMFileId() {
            // Adds a leading minus sign, so a file id of 7 gives "-7".
            return "-" + mFileId;
        }

        public String getMData() {
            StringBuilder sb = new StringBuilder();
            // Builds a bracketed pair of quoted strings without escaping, so file id 7 and message
            // m1 give ["7","message=m1"].
            sb.append("[").append("\"").append(mFileId).append("\"").append(",");
            sb.append("\"").append("message=").append(mMessageId).append("\"").append("]");
            return sb.toString();
        }
    }

}
