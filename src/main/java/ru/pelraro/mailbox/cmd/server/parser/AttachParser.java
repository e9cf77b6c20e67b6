package ru.pelraro.mailbox.cmd.server.parser;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Reads the attachments of a message as the server lists them: objects with "id", "name",
 * "content_type", "size", "href" (the download link) and, when it can show one, "preview".
 */
public class AttachParser {

    private final MailMessageContent mMessageContent;
    private final String mAccountName;
    private final Attach.Disposition mDisposition;

    /**
     * @param context     unused by this parser; the callers pass theirs
     * @param disposition how the attachments are shown, or null for ordinary attachments
     * @param messageId   the message the list belongs to; ids are unique within it
     */
    public AttachParser(Context context, @Nullable MailMessageContent messageContent, String accountName,
                        @Nullable Attach.Disposition disposition, String messageId) {
        mMessageContent = messageContent;
        mAccountName = accountName;
        mDisposition = disposition;
    }

    public List<Attach> parse(JSONArray array) throws JSONException {
        List<Attach> attaches = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            attaches.add(parse(array.getJSONObject(i)));
        }
        return attaches;
    }

    private Attach parse(JSONObject object) throws JSONException {
        Attach attach = new Attach();
        attach.setId(object.getString("id"));
        attach.setFileId(object.getString("id"));
        attach.setAccountName(mAccountName);
        attach.setAttachName(object.optString("name"));
        attach.setAttachContentType(object.optString("content_type"));
        attach.setAttachBodyLength(object.optLong("size"));
        attach.setDownloadLink(object.optString("href", null));
        attach.setShowThumbnails(object.has("preview"));
        if (mDisposition != null) {
            attach.setDisposition(mDisposition);
        }
        if (mMessageContent != null) {
            attach.setMessageContent(mMessageContent);
        }
        return attach;
    }
}
