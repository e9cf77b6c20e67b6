/*
 * Turns one message object of the new API into a MailMessage for its login. The id, folder and
 * date are required and throw JSONException when absent. The flags and correspondents blocks are
 * optional, and when either is missing the message keeps its own defaults for those fields. The
 * class also supplies helpers reused elsewhere: MailMessageParser calls limit and address, and
 * ThreadParser builds an instance with limit 0 to read a thread's full last message. readValue is
 * the overridable step that supplies the transaction category alias.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

/**
 * Reads a message object of the new API: {id, folder, thread_id, subject, snippet, date (s),
 * send_date (s), priority (X-Priority number), flags {unread, flagged, reply, forward, attach},
 * correspondents {from: [{email, name}], to: [...]}, transaction_category}.
 */
public class MessageParser {

    private final String mLogin;
    private final int mSnippetLimit;

    /**
     * @param snippetLimit the longest snippet kept; 0 keeps it whole
     */
    public MessageParser(String login, int snippetLimit) {
        mLogin = login;
        mSnippetLimit = snippetLimit;
    }

    public MailMessage parse(JSONObject object) throws JSONException {
        MailMessage message = new MailMessage();
        message.setAccountName(mLogin);
        message.setId(object.getString("id"));
        message.setFolderId(object.getLong("folder"));
        // An absent thread id stays null rather than "".
        message.setMailThreadId(object.optString("thread_id", null));
        message.setSubject(object.optString("subject"));
        message.setSnippet(limit(object.optString("snippet")));
        message.setDate(new Date(object.getLong("date") * 1000));
        // Unlike date, send_date is optional. A missing value reads as 0 and is stored as 0 ms,
        // and it is kept as a raw millisecond long rather than a Date.
        message.setSendDate(object.optLong("send_date") * 1000);
        message.setPriority(new MailPriority.Parser().parsePriority(object.optInt("priority", 3)));
        // optJSONObject returns null both when the key is missing and when its value is not an
        // object, so the flags are skipped in either case.
        JSONObject flags = object.optJSONObject("flags");
        if (flags != null) {
            message.setUnread(flags.optBoolean("unread"));
            message.setFlagged(flags.optBoolean("flagged"));
            message.setReplied(flags.optBoolean("reply"));
            message.setForwarded(flags.optBoolean("forward"));
            message.setHasAttaches(flags.optBoolean("attach"));
        }
        JSONObject correspondents = object.optJSONObject("correspondents");
        if (correspondents != null) {
            JSONArray from = correspondents.optJSONArray("from");
            // Only the first sender is used. An empty or missing from array leaves from and author
            // unset.
            if (from != null && from.length() > 0) {
                JSONObject sender = from.getJSONObject(0);
                String name = sender.optString("name");
                message.setFrom(address(sender.optString("email"), name));
                message.setAuthor(name.isEmpty() ? sender.optString("email") : name);
            }
            // Whenever correspondents is present, to is always set, even to "" when its "to" array
            // is missing.
            message.setTo(addresses(correspondents.optJSONArray("to")));
        }
        // The alias goes through readValue so that a subclass can change where the category is
        // read from.
        message.setTransactionCategory(MailItemTransactionCategory.from(readValue(object)));
        return message;
    }

    /**
     * @return the alias of the message's transaction category ("" for none)
     */
    protected String readValue(JSONObject object) throws JSONException {
        return object.optString("transaction_category");
    }

    /**
     * The snippet is cut only when a positive limit is exceeded. With a limit of 100, a
     * 250-character snippet keeps its first 100 characters, while a limit of 0 or below returns
     * the text unchanged.
     */
    String limit(String snippet) {
        return mSnippetLimit > 0 && snippet.length() > mSnippetLimit ? snippet.substring(0, mSnippetLimit) : snippet;
    }

    /**
     * A null or empty name gives the bare email. Otherwise ("Ann", "a@x") becomes "Ann <a@x>".
     */
    static String address(String email, String name) {
        return name == null || name.isEmpty() ? email : name + " <" + email + ">";
    }

    /**
     * A null list skips the loop and yields "". Two entries produce "Ann <a@x>, b@y", with the
     * separator added only before the second and later items.
     */
    private static String addresses(JSONArray list) throws JSONException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject address = list.getJSONObject(i);
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(address(address.optString("email"), address.optString("name")));
        }
        return result.toString();
    }
}
