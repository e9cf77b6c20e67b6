package ru.pelraro.mailbox.cmd.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.ContextProvider;

/**
 * Reads folder objects of the new API as folders of the mailbox context's account: {id, name,
 * parent (-1 at the top), system, messages_total, messages_unread, threads_unread, has_password,
 * open}. A folder with a password that this session has not opened is access-restricted.
 */
public class FolderParser {

    private static final int ACCESS_OPEN = 0;
    private static final int ACCESS_PASSWORD = 1;

    private final MailboxContext mMailboxContext;

    /**
     * @param contextProvider the app context, kept by callers for the folders' resources
     */
    public FolderParser(MailboxContext mailboxContext, ContextProvider contextProvider) {
        mMailboxContext = mailboxContext;
    }

    public List<MailBoxFolder> parse(JSONArray array) throws JSONException {
        List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>(array.length());
        for (int i = 0; i < array.length(); i++) {
            folders.add(parse(array.getJSONObject(i), i));
        }
        return folders;
    }

    private MailBoxFolder parse(JSONObject object, int index) throws JSONException {
        MailBoxFolder folder = new MailBoxFolder(object.getString("name"), object.getLong("id"));
        folder.setAccountName(mMailboxContext.getProfile().getLogin());
        folder.setFullName(object.getString("name"));
        long parentId = object.optLong("parent", -1);
        folder.setParentId(parentId);
        folder.setSubFolder(parentId != -1);
        folder.setIsSystem(object.optBoolean("system"));
        folder.setMessagesCount(object.optInt("messages_total"));
        folder.setUnreadMessagesCount(object.optInt("messages_unread"));
        folder.setUnreadCount(object.optInt("threads_unread"));
        folder.setIndex(index);
        boolean locked = object.optBoolean("has_password") && !object.optBoolean("open");
        folder.setAccessType(locked ? ACCESS_PASSWORD : ACCESS_OPEN);
        return folder;
    }
}
