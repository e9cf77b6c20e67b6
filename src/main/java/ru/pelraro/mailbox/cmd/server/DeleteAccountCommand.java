package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * First step of deleting the account: the server sends a code to the account's phone and answers
 * with the registration token the code belongs to, the code length and the seconds to wait before
 * another code. Subclasses start other phone checks at their own path.
 */
@UrlPath(segments = {"api", "v1", "user", "delete", "code"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "DeleteAccountCommand", logLevel = Level.D)
public class DeleteAccountCommand extends PostServerRequest<DeleteAccountCommand.Params, DeleteAccountCommand.Result> {

    public DeleteAccountCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject token = new JSONObject(response.getText()).getJSONObject("body").getJSONObject("reg_token");
            return new Result(token.getString("id"), token.getInt("length"), token.getInt("wait"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public static class Result {

        private final String tokenId;
        private final int codeLength;
        private final int codeWait;

        public Result(String tokenId, int codeLength, int codeWait) {
            this.tokenId = tokenId;
            this.codeLength = codeLength;
            this.codeWait = codeWait;
        }

        public String getTokenId() {
            return tokenId;
        }

        public int getCodeLength() {
            return codeLength;
        }

        public int getCodeWait() {
            return codeWait;
        }
    }
}
