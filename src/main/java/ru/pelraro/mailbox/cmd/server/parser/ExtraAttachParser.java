package ru.pelraro.mailbox.cmd.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;

/**
 * Reads the parts of a message the server keeps apart from its attachments: "Inline" (pictures
 * shown in the body, each with its "cid"). They come as attaches shown inline.
 */
public class ExtraAttachParser {

    public List<Attach> parse(JSONObject message) throws JSONException {
        List<Attach> attaches = new ArrayList<>();
        JSONArray inline = message.optJSONArray("Inline");
        if (inline != null) {
            for (int i = 0; i < inline.length(); i++) {
                JSONObject part = inline.getJSONObject(i);
                Attach attach = new Attach(part.getString("id"), part.getString("cid"));
                attach.setFileId(part.getString("id"));
                attach.setAttachName(part.optString("name"));
                attach.setAttachContentType(part.optString("content_type"));
                attach.setAttachBodyLength(part.optLong("size"));
                attach.setDownloadLink(part.optString("href", null));
                attaches.add(attach);
            }
        }
        return attaches;
    }
}
