/*
 * Turns a meta-thread object of the new API into a MetaThread for the given login. isMetaThread
 * recognises such objects by their "category" key, which parse also requires along with "folder".
 * Every other field is optional and falls back to a default.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Reads a meta-thread object of the new API, told apart by its "category": {category, folder,
 * folder_name, last_domains [...], new_count, date (s), priority, message_id_last, unread,
 * length}.
 */
public class MetaThreadParser {

    private final String mLogin;

    public MetaThreadParser(String login) {
        mLogin = login;
    }

    public boolean isMetaThread(JSONObject object) {
        return object.has("category");
    }

    public MetaThread parse(JSONObject object) throws JSONException {
        MetaThread metaThread = new MetaThread();
        metaThread.setAccount(mLogin);
        metaThread.setCategory(object.getString("category"));
        metaThread.setFolderId(object.getLong("folder"));
        metaThread.setFolderName(object.optString("folder_name"));
        List<String> domains = new ArrayList<String>();
        JSONArray lastDomains = object.optJSONArray("last_domains");
        // The null check sits in the loop condition, so a missing last_domains array gives an
        // empty list rather than null.
        for (int i = 0; lastDomains != null && i < lastDomains.length(); i++) {
            domains.add(lastDomains.getString(i));
        }
        metaThread.setLastDomains(domains);
        metaThread.setNewEmailsCount(object.optInt("new_count"));
        // Seconds become milliseconds and are stored as a long. A missing date becomes 0.
        metaThread.setDate(object.optLong("date") * 1000);
        // A missing priority is read as 3 before it is mapped.
        metaThread.setPriority(new MailPriority.Parser().parsePriority(object.optInt("priority", 3)));
        // An absent id stays null rather than "".
        metaThread.setServerLastMessageId(object.optString("message_id_last", null));
        metaThread.setUnreadCount(object.optLong("unread"));
        metaThread.setMessagesCount(object.optInt("length"));
        return metaThread;
    }
}
