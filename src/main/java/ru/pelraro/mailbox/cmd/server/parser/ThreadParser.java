/*
 * Turns thread objects of the new API into MailThreads. Each folder id in "folders" becomes one
 * MailThreadRepresentation, and every representation copies the same thread-level subject,
 * snippet, date and counts from the object. The last message is parsed once per thread with a
 * snippet limit of 0, so it keeps its whole snippet. A thread with no "folders" array gets no
 * representations.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads thread objects of the new API ({id, subject, snippet, date, length, unread,
 * message_id_last, folders, flags, last_message}) as threads of one account, each with a
 * representation in every folder it has messages in, headed by its last message.
 */
public class ThreadParser {

    private final String mLogin;

    public ThreadParser(String login) {
        mLogin = login;
    }

    public List<MailThread> parse(JSONArray array) throws JSONException {
        // The list is pre-sized to the array length, since exactly one thread is added per
        // element.
        List<MailThread> threads = new ArrayList<MailThread>(array.length());
        for (int i = 0; i < array.length(); i++) {
            threads.add(parse(array.getJSONObject(i)));
        }
        return threads;
    }

    public MailThread parse(JSONObject object) throws JSONException {
        MailThread thread = new MailThread();
        thread.setId(object.getString("id"));
        thread.setAccountName(mLogin);
        JSONObject lastMessage = object.optJSONObject("last_message");
        // Parsed once per thread, and this single MailMessage instance is shared by all of the
        // thread's representations.
        MailMessage last = lastMessage == null ? null : new MessageParser(mLogin, 0).parse(lastMessage);
        JSONArray folders = object.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            // Representations are added in the order of the folders array. A non-numeric folder id
            // throws.
            thread.getMailThreadRepresentations().add(parseRepresentation(object, thread, last, folders.getLong(i)));
        }
        return thread;
    }

    private MailThreadRepresentation parseRepresentation(JSONObject object, MailThread thread, MailMessage last, long folderId)
            throws JSONException {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        // Without last_message, the representation keeps whatever default last message it starts
        // with.
        if (last != null) {
            representation.setLastMessage(last);
        }
        representation.setMailThread(thread);
        representation.setFolderId(folderId);
        // The fallback is the representation's current id, so an absent key leaves that value as
        // it is instead of clearing it.
        representation.setLastMessageId(object.optString("message_id_last", representation.getLastMessageId()));
        representation.setSubject(object.optString("subject"));
        representation.setSnippet(object.optString("snippet"));
        // The date is set only when present. A present but non-numeric value makes getLong throw.
        if (object.has("date")) {
            representation.setDate(new Date(object.getLong("date") * 1000));
        }
        // A missing length counts the thread as holding one message.
        representation.setMessagesCount(object.optInt("length", 1));
        representation.setUnreadCount(object.optInt("unread"));
        JSONObject flags = object.optJSONObject("flags");
        if (flags != null) {
            // The server sends flagged as a single boolean, so the flagged count can only ever be
            // 1 or 0.
            representation.setFlaggedCount(flags.optBoolean("flagged") ? 1 : 0);
            representation.setHasAttach(flags.optBoolean("attach"));
        }
        return representation;
    }
}
