/*
 * Requests the money transfers of one message, sending the message id and folder id as GET params.
 * Each entry of body.money becomes an AttachMoney tagged with the command's login and with the
 * transaction state the reply names. The static transfer method builds the shared part;
 * MessageContentRequest also uses it for the money inside a message's content. A missing required
 * field or an unknown state ends the command with PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the money transfers sent with a message, each with the state of its transaction
 * (pending, completed, cancelled).
 */
@UrlPath(segments = {"api", "v1", "messages", "attaches", "money"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MessageAttachesRequestCommand", logLevel = Level.D)
public class MessageAttachesRequestCommand extends BaseServerCommand<MessageAttachesRequestCommand.Params, MessageAttachesRequestCommand.Result> {

    public MessageAttachesRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result parseStatus(JSONObject response) throws PostExecuteException {
        try {
            // getJSONObject and getJSONArray throw if body or money is absent. That ends in a
            // PostExecuteException, not in an empty result.
            JSONArray money = response.getJSONObject("body").getJSONArray("money");
            List<AttachMoney> transfers = new ArrayList<>();
            for (int i = 0; i < money.length(); i++) {
                JSONObject json = money.getJSONObject(i);
                AttachMoney transfer = transfer(json, getLogin());
                // valueOf needs the state text to match a TransactionState constant exactly. Any
                // other text throws IllegalArgumentException, which is caught below.
                transfer.setTransactionState(AttachMoneyViewModel.TransactionState.valueOf(json.getString("state")));
                transfers.add(transfer);
            }
            return new Result(transfers);
        } catch (JSONException | IllegalArgumentException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * A money transfer of a server answer, of the account (login); the server gives its expiry in
     * seconds since the epoch.
     */
    static AttachMoney transfer(JSONObject json, String login) throws JSONException {
        // Only transaction_id is required; the other fields default to empty text or 0. The expiry
        // is converted from seconds to milliseconds, so 3600 becomes 3600000, and a missing expiry
        // stays 0.
        AttachMoney transfer = new AttachMoney(json.getString("transaction_id"), json.optString("amount"),
                json.optString("currency"), json.optString("card_type"), json.optLong("expiration_date") * 1000);
        transfer.setAccount(login);
        return transfer;
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.GET, name = "id")
        private final String mMessageId;
        @Param(method = HttpMethod.GET, name = "folder")
        private final String mFolderId;

        /**
         * Both ids are stored as given and sent as the id and folder GET params.
         */
        public Params(MailboxContext mailboxContext, String messageId, String folderId) {
            super(mailboxContext);
            mMessageId = messageId;
            mFolderId = folderId;
        }
    }

    public static class Result {

        private final List<AttachMoney> mAttachMoney;

        public Result(List<AttachMoney> attachMoney) {
            mAttachMoney = attachMoney;
        }

        public List<AttachMoney> getAttachMoney() {
            return mAttachMoney;
        }
    }
}
