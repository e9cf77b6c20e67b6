/*
 * Turns one positional message array of the legacy API into a MailMessage for the given login by
 * reading each field at its fixed index. Sender formatting comes from MessageParser's static
 * address helper, and snippet shortening comes from a private MessageParser instance, so both APIs
 * produce the same sender strings and snippet lengths. The id, folder, from and date entries are
 * read with get calls and throw JSONException when missing or of the wrong type. Every other entry
 * falls back to a default.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

/**
 * Reads a message array of the legacy API: [id, folder, from, from name, subject, snippet,
 * date (s), unread, flagged, attach, answered, forwarded, to (comma list), cc, size, priority,
 * thread id], flags as 0/1.
 */
public class MailMessageParser {

    private static final int ID = 0;
    private static final int FOLDER = 1;
    private static final int FROM = 2;
    private static final int FROM_NAME = 3;
    private static final int SUBJECT = 4;
    private static final int SNIPPET = 5;
    private static final int DATE = 6;
    private static final int UNREAD = 7;
    private static final int FLAGGED = 8;
    private static final int ATTACH = 9;
    private static final int ANSWERED = 10;
    private static final int FORWARDED = 11;
    private static final int TO = 12;
    private static final int PRIORITY = 15;
    private static final int THREAD_ID = 16;

    /**
     * Held only for its limit method, so snippets are cut exactly as in the new-API parser; its
     * login is never used for parsing here.
     */
    private final MessageParser mLimits;
    private final String mLogin;

    /**
     * @param snippetLimit the longest snippet kept; 0 keeps it whole
     */
    public MailMessageParser(String login, int snippetLimit) {
        mLogin = login;
        mLimits = new MessageParser(login, snippetLimit);
    }

    public MailMessage parse(JSONArray array) throws JSONException {
        MailMessage message = new MailMessage();
        message.setAccountName(mLogin);
        message.setId(array.getString(ID));
        message.setFolderId(array.getLong(FOLDER));
        String name = array.optString(FROM_NAME);
        message.setFrom(MessageParser.address(array.getString(FROM), name));
        message.setAuthor(name.isEmpty() ? array.getString(FROM) : name);
        message.setSubject(array.optString(SUBJECT));
        message.setSnippet(mLimits.limit(array.optString(SNIPPET)));
        // The server sends seconds and Date wants milliseconds. The multiplication is done on a
        // long, so 1500000000 becomes 1500000000000 without overflow.
        message.setDate(new Date(array.getLong(DATE) * 1000));
        // Any non-zero number counts as set, and a missing entry reads as 0, giving false. The
        // four flags below follow the same rule.
        message.setUnread(array.optInt(UNREAD) != 0);
        message.setFlagged(array.optInt(FLAGGED) != 0);
        message.setHasAttaches(array.optInt(ATTACH) != 0);
        message.setReplied(array.optInt(ANSWERED) != 0);
        message.setForwarded(array.optInt(FORWARDED) != 0);
        message.setTo(array.optString(TO));
        // A missing priority is read as 3 before it is mapped.
        message.setPriority(new MailPriority.Parser().parsePriority(array.optInt(PRIORITY, 3)));
        // An absent thread id stays null rather than becoming "".
        message.setMailThreadId(array.optString(THREAD_ID, null));
        return message;
    }
}
