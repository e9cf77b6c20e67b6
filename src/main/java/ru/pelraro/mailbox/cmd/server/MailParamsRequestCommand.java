/*
 * Requests the parameters of one message by its id and collects the message id and its attachments
 * from the JSON array reply. Params pairs GET parameter names with values through @Param fields,
 * where only the mail id varies per instance. On a successful response the handler checks entry 2
 * for an "IsSecure" object and reports folder access denied. Otherwise parseResponse reads
 * MessageId, the optional "Attachments" array and extra attachments into one list.
 * MailParamsResult then splits that list by disposition on request.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.parser.AttachParser;
import ru.pelraro.mailbox.cmd.server.parser.ExtraAttachParser;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.ListUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "sentmsg"}
)
@ApiConfig(name = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MailParamsRequestCommand", logLevel = Level.I)
public class MailParamsRequestCommand extends MailBaseCommand {

    private final static Log log = Log.getLog(MailParamsRequestCommand.class);

    // Each @Param field names a GET parameter and supplies its value. The static constants carry
    // the same value for every request.
    public static class Params extends BaseParams {
        @Param(
                method = HttpMethod.GET,
                name = "id"
        )
        private final String mMailId;

        @Param(
                method = HttpMethod.GET,
                name = "func_name"
        )
        private static final String FUNC_NAME = "get_params";

        @Param(
                method = HttpMethod.GET,
                name = "no_banner"
        )
        private static final String NO_BANNER = "Y";

        @Param(
                method = HttpMethod.GET,
                name = "let_body_type"
        )
        private static final String BODY_TYPE = "let_body_converted";

        @Param(
                method = HttpMethod.GET,
                name = "drafts"
        )
        private static final String DRAFTS = "";


        @Param(
                method = HttpMethod.GET,
                name = "ajax_call"
        )
        private static final String AJAX_CALL = String.valueOf(1);

        @Param(
                method = HttpMethod.GET,
                name = "first"
        )
        private static final String FIRST = String.valueOf(1);

        @Param(
                method = HttpMethod.GET,
                name = "jsv"
        )
        private static final String JSV = String.valueOf(3);

        @Param(
                method = HttpMethod.GET,
                name = "noredir"
        )
        private static final String NO_REDIR = String.valueOf(1);

        @Param(
                method = HttpMethod.GET,
                name = "jsb"
        )
        private static final String JSB = String.valueOf(1);

        @Param(
                method = HttpMethod.GET,
                name = "mobile"
        )
        private static final String MOBILE = String.valueOf(1);

        /**
         * id may be null, and equals and hashCode treat a null id consistently.
         */
        public Params(MailboxContext context, String id) {
            super(context);
            mMailId = id;
        }

        /**
         * Requires the exact same class and equal base params. Two null ids count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            if (!super.equals(o)) {
                return false;
            }

            Params params = (Params) o;

            if (mMailId != null ? !mMailId.equals(params.mMailId) : params.mMailId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // A null id contributes 0 to the hash.
            result = 31 * result + (mMailId != null ? mMailId.hashCode() : 0);
            return result;
        }
    }

    public MailParamsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseResponse(response);
    }

    // The handler parses the reply text once to inspect entry 2, and parseResponse parses the same
    // text again for the actual result.
    protected CommandDelegateBase<MailParamsRequestCommand.Params, MailParamsRequestCommand.MailParamsResult>.ResponseHandler createDelegate() {
        return new DefaultResponseHandler() {
            @Override
            protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
                try {
                    JSONArray jsonResponse = new JSONArray(response.getText());
                    // get accepts any value type, so a non-object passes the check, and the later
                    // getJSONObject(2) then fails with a JSONException.
                    Object info = jsonResponse.get(2);
                    // an "IsSecure" flag in place of the params means the folder is locked
                    if (info instanceof JSONObject && ((JSONObject) info).has("IsSecure")) {
                        // Params hold only a mail id, so the denied folder's id comes from the
                        // mailbox context.
                        return new CommandStatus.FOLDER_ACCESS_DENIED(getMailboxContext().getFolderId());
                    }
                    return new CommandStatus.OK<>(parseResponse(response));
                } catch (NetworkCommand.PostExecuteException e) {
                    return new CommandStatus.ERROR<>(e);
                } catch (JSONException e) {
                    return new CommandStatus.ERROR<>(e);
                }
            }
        };
    }

    // Entry 2 of the top-level array must be an object with a "MessageId" string. "Attachments" is
    // optional.
    protected MailParamsRequestCommand.MailParamsResult parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // Starts empty so that a reply without regular attachments still has a list for the extra
        // ones.
        List<Attach> attachList = new ArrayList<>();
        try {
            JSONArray jResponse = new JSONArray(response.getText());

            JSONObject lets = jResponse.getJSONObject(2);
            String messageId = lets.getString("MessageId");
            JSONArray jAttachments = ListUtils.getJsonArrayOrNull(lets, "Attachments");
            // A null lookup result skips the regular attachment parse.
            if (jAttachments != null) {
                // The parser receives the context, the profile login and the message id, and its
                // other arguments are null.
                AttachParser parser = new AttachParser(getContext(), null, getMailboxContext().getProfile().getLogin(), null, messageId);
                // Replaces the empty list with the parser's result, which the following addAll
                // then extends.
                attachList = parser.parse(jAttachments);
            }
            ExtraAttachParser extraAttachParser = new ExtraAttachParser();
            // Extra attachments come from the whole object and are appended after the regular
            // ones, so regular attachments stay first in the list.
            attachList.addAll(extraAttachParser.parse(lets));
            return new MailParamsRequestCommand.MailParamsResult(messageId, attachList);
        } catch (JSONException e) {
            // Any missing key or wrong type is logged and rethrown as PostExecuteException, which
            // the handler turns into an ERROR status.
            log.e("whtf???", e);
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    // Keeps one combined attachment list, and the two getters filter it by disposition on each
    // call.
    public static class MailParamsResult {
        final String messageId;
        final List<Attach> attachments;

        public MailParamsResult(String messageId, List<Attach> attachments) {
            this.messageId = messageId;
            this.attachments = attachments;
        }

        public List<Attach> getAttachments() {
            // select builds a new collection of the matching entries, cast here to List. For [a:
            // ATTACHMENT, b: INLINE] this returns [a] and getInlineAttachments returns [b]. An
            // entry with any other disposition is returned by neither getter.
            return (List<Attach>) CollectionUtils.select(attachments, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    return isAttachment((Attach) object);
                }

                public boolean isAttachment(Attach attach) {
                    return attach.getDisposition() == Attach.Disposition.ATTACHMENT;
                }
            });
        }

        public String getMessageId() {
            return messageId;
        }

        public List<Attach> getInlineAttachments() {
            // Same filtering as getAttachments, keeping only INLINE entries.
            return (List<Attach>) CollectionUtils.select(attachments, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    return isInline((Attach) object);
                }

                public boolean isInline(Attach attach) {
                    return attach.getDisposition() == Attach.Disposition.INLINE;
                }
            });
        }
    }


}
