/*
 * Fetches the download links of a message's cloud attachments with a GET carrying group_id, from
 * and id. The body.attaches array of the JSON answer becomes a list of AttachLink, wrapped in Data
 * inside an OK status. Every entry must have id, name, content_type, size and href. If any is
 * missing or has the wrong type, parsing stops with PostExecuteException, so a partial list is
 * never returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the current download links of a message's linked (cloud) attachments, named by the link
 * group id the message carries.
 */
@UrlPath(segments = {"api", "v1", "messages", "attaches", "links"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "AttachLinkLoadCommand", logLevel = Level.D)
public class AttachLinkLoadCommand extends MailBaseCommand<AttachLinkLoadCommand.Params, CommandStatus<?>> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray attaches = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("attaches");
            List<AttachLink> links = new ArrayList<>();
            // Entries keep the server's order; an empty attaches array still gives OK, with an
            // empty list.
            for (int i = 0; i < attaches.length(); i++) {
                JSONObject attach = attaches.getJSONObject(i);
                // Arguments follow the AttachLink constructor order: id, name, content type, size
                // read as a long, then the download href.
                links.add(new AttachLink(attach.getString("id"), attach.getString("name"),
                        attach.getString("content_type"), attach.getLong("size"), attach.getString("href")));
            }
            return new CommandStatus.OK<>(new Data(links));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends BaseParams {

        /**
         * All three fields are sent as GET query parameters along with the base params.
         */
        @Param(method = HttpMethod.GET, name = "group_id")
        private final String groupId;

        @Param(method = HttpMethod.GET, name = "from")
        private final String from;

        @Param(method = HttpMethod.GET, name = "id")
        private final String messageId;

        public Params(MailboxContext mailboxContext, String groupId, String from, String messageId) {
            super(mailboxContext);
            this.groupId = groupId;
            this.from = from;
            this.messageId = messageId;
        }
    }

    public static class Data {

        /**
         * Keeps the list it is given, without copying it.
         */
        private final List<AttachLink> attachLinks;

        public Data(List<AttachLink> attachLinks) {
            this.attachLinks = attachLinks;
        }

        public List<AttachLink> getAttachLinks() {
            return attachLinks;
        }
    }
}
