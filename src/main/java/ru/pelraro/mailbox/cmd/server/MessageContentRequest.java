/*
 * Fetches one message by id and builds a MailMessageContent from the reply's body object: flags,
 * sender and recipient strings, reply targets, bodies, smart replies, attachments and money. A
 * custom delegate maps bad-request errors to statuses by looking for a folder or id entry in the
 * error. The address helpers format each correspondent and join lists with commas, and the
 * reply-all helper leaves out the account's own address. Only the body object and its id are
 * required; every other part may be missing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.parser.AttachParser;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the content of one message ("id"): its addresses, bodies and attachments. A message the
 * server does not have gives NO_MSG with the message id and login, a locked folder
 * FOLDER_ACCESS_DENIED with the folder id.
 */
@UrlPath(segments = {"api", "v1", "messages", "message"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MessageContentRequest", logLevel = Level.D)
public class MessageContentRequest extends BaseServerCommand<MessageContentRequest.Params, MailMessageContent> {

    public MessageContentRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        // An anonymous DefaultDelegate that overrides only onBadRequest, so every other reply is
        // handled as usual.
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                // The error fields may sit under body or at the top level, and both shapes are
                // read the same way.
                JSONObject fields = error.optJSONObject("body") != null ? error.optJSONObject("body") : error;
                JSONObject folder = fields.optJSONObject("folder");
                // A folder entry with the error not_open is checked first, so it wins over an id
                // entry when both are present. Its value is the folder id, or 0 when missing.
                if (folder != null && "not_open".equals(folder.optString("error"))) {
                    return new CommandStatus.FOLDER_ACCESS_DENIED(folder.optLong("value"));
                }
                // Any id entry, whatever it says, is taken to mean the message is gone. The data
                // pairs the requested id with the login, not an id taken from the reply.
                if (fields.has("id")) {
                    return new MailCommandStatus.NO_MSG<>(new AccountIdParams<>(getParams().getId(),
                            getMailboxContext().getProfile().getLogin()));
                }
                // Any other bad request keeps the whole error object as its data.
                return new CommandStatus.BAD_REQUEST<>(error);
            }
        };
    }

    @Override
    protected MailMessageContent parseStatus(JSONObject response) throws PostExecuteException {
        try {
            String login = getMailboxContext().getProfile().getLogin();
            JSONObject message = response.getJSONObject("body");
            MailMessageContent content = new MailMessageContent();
            // The server id serves as both the content id and the message id.
            content.setId(message.getString("id"));
            content.setMailMessageId(message.getString("id"));
            content.setAccount(login);
            content.setSubject(message.optString("subject"));
            // Seconds are converted to milliseconds, and a missing date gives 0.
            content.setFullDate(message.optLong("date") * 1000);
            JSONObject flags = message.optJSONObject("flags");
            // Without a flags object, none of the four flag setters run, and the content keeps its
            // defaults.
            if (flags != null) {
                content.setIsRead(!flags.optBoolean("unread"));
                content.setIsFlagged(flags.optBoolean("flagged"));
                content.setIsReplied(flags.optBoolean("reply"));
                content.setIsForwarded(flags.optBoolean("forward"));
            }
            JSONObject correspondents = message.optJSONObject("correspondents");
            if (correspondents != null) {
                JSONArray from = correspondents.optJSONArray("from");
                // Only the first sender counts. from gets the bare email and fromFull the
                // formatted form.
                if (from != null && from.length() > 0) {
                    content.setFrom(from.getJSONObject(0).optString("email"));
                    content.setFromFull(address(from.getJSONObject(0)));
                }
                content.setTo(addresses(correspondents.optJSONArray("to")));
                content.setCc(addresses(correspondents.optJSONArray("cc")));
                content.setBcc(addresses(correspondents.optJSONArray("bcc")));
                // a reply goes to the reply-to addresses, or to the sender when there are none; a
                // reply to all goes to the sender and the other recipients, without the account
                JSONArray replyTo = correspondents.optJSONArray("reply_to");
                // With no reply_to, a sender with name N and email e gives a reply-to of "N <e>".
                content.setReplyTo(replyTo != null && replyTo.length() > 0 ? addresses(replyTo) : content.getFromFull());
                // Reply-all joins the from and to lists into one string, and cc goes to a separate
                // string. In both, any address equal to the login, ignoring case, is dropped.
                content.setReplyAllTo(addresses(login, from, correspondents.optJSONArray("to")));
                content.setReplyAllCC(addresses(login, correspondents.optJSONArray("cc")));
            }
            JSONObject body = message.optJSONObject("body");
            if (body != null) {
                // optString gives empty text for a missing part, so a message without a text body
                // gets an empty plain body.
                content.setBodyHTML(body.optString("html"));
                content.setBodyPlain(body.optString("text"));
            }
            content.setCanUnsubscribe(message.optBoolean("can_unsubscribe"));
            JSONArray smartReply = message.optJSONArray("smart_reply");
            if (smartReply != null && smartReply.length() > 0) {
                // Suggested replies are kept as one string joined by newlines, so ["Yes", "No"]
                // becomes Yes, a newline, then No.
                StringBuilder replies = new StringBuilder(smartReply.getString(0));
                for (int i = 1; i < smartReply.length(); i++) {
                    replies.append('\n').append(smartReply.getString(i));
                }
                content.setSmartReply(replies.toString());
            }
            JSONArray attaches = message.optJSONArray("attaches");
            if (attaches != null) {
                content.setAttachments(new AttachParser(getContext(), content, login, null, content.getId()).parse(attaches));
            }
            JSONArray money = message.optJSONArray("money");
            // Money is always set, as an empty list when the reply has no money array, rather than
            // left unset.
            List<AttachMoney> transfers = new ArrayList<>();
            for (int i = 0; money != null && i < money.length(); i++) {
                // Unlike MessageAttachesRequestCommand, no transaction state is set here.
                transfers.add(MessageAttachesRequestCommand.transfer(money.getJSONObject(i), login));
            }
            content.setAttachMoney(transfers);
            return content;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    private static String address(JSONObject address) {
        String email = address.optString("email");
        String name = address.optString("name");
        // With no name, the bare email is returned; with name N and email e, it gives "N <e>". A
        // missing email yields empty text in either form.
        return name.isEmpty() ? email : name + " <" + email + ">";
    }

    /** The addresses of the lists other than the account's own. */
    private static String addresses(String login, JSONArray... lists) throws JSONException {
        StringBuilder result = new StringBuilder();
        for (JSONArray list : lists) {
            // Lists are walked in the order given, and null lists are skipped.
            for (int i = 0; list != null && i < list.length(); i++) {
                // Entries are compared by email with the login, ignoring case, so the account's
                // own address appears nowhere in the result.
                if (login.equalsIgnoreCase(list.getJSONObject(i).optString("email"))) {
                    continue;
                }
                // A comma goes before every address but the first, across lists too, so from and
                // to run together as one list.
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(address(list.getJSONObject(i)));
            }
        }
        return result.toString();
    }

    private static String addresses(JSONArray list) throws JSONException {
        StringBuilder result = new StringBuilder();
        // Joins the same way but with no filter. A null or empty list gives empty text.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(address(list.getJSONObject(i)));
        }
        return result.toString();
    }

    public static class Params extends ServerCommandEmailParams {

        /**
         * The message id is sent as the GET param id, and the delegate uses it again for NO_MSG.
         */
        @Param(method = HttpMethod.GET, name = "id")
        private final String mId;

        public Params(MailboxContext mailboxContext, String id) {
            super(mailboxContext);
            mId = id;
        }

        public String getId() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            // Equality adds the message id to the base params' check.
            return super.equals(o) && mId.equals(((Params) o).mId);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mId.hashCode();
        }
    }
}
