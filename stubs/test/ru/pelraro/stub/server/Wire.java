// Test stand-in for the mail service's reply formats: renders the Mailbox state as the JSON the
// app's commands and parsers read (legacy cgi-bin arrays, api/v1 envelopes, the configuration).
package ru.pelraro.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Shapes written here (the parsers that read the positional forms are the app's own):
 * <ul>
 * <li>legacy folder: [id, name, messages, unread, parent id (-1 top), access (0 open, 1 password),
 * index, system]</li>
 * <li>legacy message: [id, folder, from, from name, subject, snippet, date (s), unread, flagged,
 * attach, answered, forwarded, to (comma list), cc (comma list), size, priority, thread id]
 * (flags as 0/1)</li>
 * <li>api/v1 folder, message, thread, attachment, contact, filter, user: objects, see below.</li>
 * </ul>
 */
final class Wire {

    private Wire() {
    }

    static JSONArray legacy(String status, Object payload) {
        return new JSONArray().put("AjaxResponse").put(status).put(payload == null ? JSONObject.NULL : payload);
    }

    static JSONObject envelope(int status, Object body, long lastModified) throws JSONException {
        JSONObject envelope = new JSONObject().put("status", status).put("body", body == null ? JSONObject.NULL : body);
        if (lastModified > 0) {
            envelope.put("last_modified", lastModified);
        }
        return envelope;
    }

    static int unread(List<Mailbox.Message> messages) {
        int unread = 0;
        for (Mailbox.Message message : messages) {
            unread += message.unread ? 1 : 0;
        }
        return unread;
    }

    static JSONArray legacyFolder(Mailbox.Account account, Mailbox.Folder folder, int index) {
        List<Mailbox.Message> messages = account.inFolder(folder.id);
        return new JSONArray().put(folder.id).put(folder.name).put(messages.size()).put(unread(messages))
                .put(folder.parentId).put(folder.password == null ? 0 : 1).put(index).put(folder.system);
    }

    static JSONArray legacyFolders(Mailbox.Account account) {
        JSONArray folders = new JSONArray();
        int index = 0;
        for (Mailbox.Folder folder : account.folders()) {
            folders.put(legacyFolder(account, folder, index++));
        }
        return folders;
    }

    static JSONArray legacyMessage(Mailbox.Message message, int snippetLimit) {
        return new JSONArray().put(message.id).put(message.folderId).put(message.from).put(message.fromName)
                .put(message.subject).put(message.snippet(snippetLimit)).put(message.date)
                .put(bit(message.unread)).put(bit(message.flagged)).put(bit(!message.attachments.isEmpty()))
                .put(bit(message.answered)).put(bit(message.forwarded))
                .put(String.join(",", message.to)).put(String.join(",", message.cc))
                .put(message.size()).put(message.priority).put(message.threadId);
    }

    private static int bit(boolean value) {
        return value ? 1 : 0;
    }

    static JSONObject folder(Mailbox.Account account, Mailbox.Folder folder, String token) throws JSONException {
        List<Mailbox.Message> messages = account.inFolder(folder.id);
        List<List<Mailbox.Message>> threads = account.threads(folder.id);
        int unreadThreads = 0;
        for (List<Mailbox.Message> thread : threads) {
            unreadThreads += unread(thread) > 0 ? 1 : 0;
        }
        return new JSONObject().put("id", folder.id).put("name", folder.name).put("parent", folder.parentId)
                .put("system", folder.system)
                .put("messages_total", messages.size()).put("messages_unread", unread(messages))
                .put("threads_total", threads.size()).put("threads_unread", unreadThreads)
                .put("has_password", folder.password != null).put("open", folder.isOpenFor(token));
    }

    static JSONArray folders(Mailbox.Account account, String token) throws JSONException {
        JSONArray folders = new JSONArray();
        for (Mailbox.Folder folder : account.folders()) {
            folders.put(folder(account, folder, token));
        }
        return folders;
    }

    static JSONArray addresses(List<String> emails) throws JSONException {
        JSONArray list = new JSONArray();
        for (String email : emails) {
            list.put(new JSONObject().put("email", email).put("name", ""));
        }
        return list;
    }

    static JSONObject flags(Mailbox.Message message) throws JSONException {
        return new JSONObject().put("unread", message.unread).put("flagged", message.flagged)
                .put("reply", message.answered).put("forward", message.forwarded)
                .put("attach", !message.attachments.isEmpty());
    }

    static JSONObject message(Mailbox.Message message, int snippetLimit, String baseUrl, boolean withBody) throws JSONException {
        JSONObject from = new JSONObject().put("email", message.from).put("name", message.fromName);
        JSONObject json = new JSONObject().put("id", message.id).put("folder", message.shownFolderId())
                .put("thread_id", message.threadId).put("subject", message.subject)
                .put("snippet", message.snippet(snippetLimit)).put("date", message.date)
                .put("size", message.size()).put("priority", message.priority)
                .put("flags", flags(message))
                .put("correspondents", new JSONObject().put("from", new JSONArray().put(from))
                        .put("to", addresses(message.to)).put("cc", addresses(message.cc)).put("bcc", addresses(message.bcc)));
        if (message.sendDate > 0) {
            json.put("send_date", message.sendDate);
        }
        if (withBody) {
            // a letter of html only has the text of its html as its text part, as a mail server gives it
            json.put("body", new JSONObject().put("text", message.text.isEmpty() ? message.snippet(0) : message.text).put("html", message.html));
            JSONArray attaches = new JSONArray();
            for (Mailbox.Attachment attachment : message.attachments) {
                attaches.put(attachment(attachment, baseUrl));
            }
            json.put("attaches", attaches);
            json.put("smart_reply", new JSONArray(message.smartReplies));
            json.put("can_unsubscribe", message.mailingList);
            // the money transfers sent with it; their states are asked for apart (messages/attaches/money)
            JSONArray money = new JSONArray();
            for (Mailbox.MoneyTransfer transfer : message.money) {
                money.put(new JSONObject().put("transaction_id", transfer.transactionId).put("amount", transfer.amount)
                        .put("currency", transfer.currency).put("card_type", transfer.cardType)
                        .put("expiration_date", transfer.expirationDate));
            }
            json.put("money", money);
        }
        return json;
    }

    static JSONObject attachment(Mailbox.Attachment attachment, String baseUrl) throws JSONException {
        return new JSONObject().put("id", attachment.id).put("name", attachment.name)
                .put("content_type", attachment.contentType).put("size", attachment.data.length)
                .put("href", baseUrl + "/attach/" + attachment.id)
                .put("preview", baseUrl + "/cgi-bin/readmsg/thumbnail.jpg?id=" + attachment.id);
    }

    /**
     * A thread item. With singleAsMessage (the smart status), a thread of one message is sent as
     * {"base_message": message}.
     */
    static JSONObject thread(List<Mailbox.Message> thread, int snippetLimit, String baseUrl, boolean singleAsMessage) throws JSONException {
        Mailbox.Message last = thread.get(0);
        if (singleAsMessage && thread.size() == 1) {
            return new JSONObject().put("base_message", message(last, snippetLimit, baseUrl, false));
        }
        JSONArray ids = new JSONArray();
        JSONArray folders = new JSONArray();
        boolean flagged = false;
        boolean attach = false;
        for (Mailbox.Message message : thread) {
            ids.put(message.id);
            flagged |= message.flagged;
            attach |= !message.attachments.isEmpty();
            boolean seen = false;
            for (int i = 0; i < folders.length(); i++) {
                seen |= folders.getLong(i) == message.shownFolderId();
            }
            if (!seen) {
                folders.put(message.shownFolderId());
            }
        }
        return new JSONObject().put("id", last.threadId).put("subject", last.subject)
                .put("snippet", last.snippet(snippetLimit)).put("date", last.date).put("length", thread.size())
                .put("unread", unread(thread)).put("message_id_last", last.id).put("messages", ids)
                .put("folders", folders)
                .put("flags", new JSONObject().put("unread", unread(thread) > 0).put("flagged", flagged).put("attach", attach))
                .put("last_message", message(last, snippetLimit, baseUrl, false));
    }

    /**
     * A meta-thread item of the smart status: the messages (newest first) of one category gathered
     * in the meta folder.
     */
    static JSONObject metaThread(Mailbox.Folder folder, String category, List<Mailbox.Message> messages) throws JSONException {
        Mailbox.Message last = messages.get(0);
        JSONArray domains = new JSONArray();
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (Mailbox.Message message : messages) {
            String domain = message.from.substring(message.from.indexOf('@') + 1);
            if (seen.add(domain)) {
                domains.put(domain);
            }
        }
        return new JSONObject().put("category", category).put("folder", folder.id).put("folder_name", folder.name)
                .put("last_domains", domains).put("new_count", unread(messages)).put("date", last.date)
                .put("priority", last.priority).put("message_id_last", last.id).put("unread", unread(messages))
                .put("length", messages.size());
    }

    static JSONObject contact(Mailbox.Contact contact) throws JSONException {
        return new JSONObject().put("id", contact.id).put("email", contact.email).put("name", contact.name);
    }

    static JSONObject filter(Mailbox.Filter filter) throws JSONException {
        return new JSONObject().put("id", filter.id).put("name", filter.name).put("enabled", filter.enabled)
                .put("from", new JSONArray(filter.fromContains)).put("subject", filter.subjectContains).put("to", filter.toContains)
                .put("folder", filter.folderId).put("read", filter.markRead).put("flag", filter.flag)
                .put("delete", filter.delete);
    }

    static JSONObject user(Mailbox.Account account, String baseUrl) throws JSONException {
        return new JSONObject().put("id", account.userId).put("email", account.login)
                .put("first_name", account.firstName).put("last_name", account.lastName)
                .put("avatar", baseUrl + "/pic?email=" + account.login)
                .put("phone_hash", account.phone.isEmpty() ? "" : Integer.toHexString(account.phone.hashCode()))
                .put("metathreads_enabled", account.metaThreadsEnabled)
                .put("threads_enabled", account.threadsEnabled())
                .put("deny_personal_data", account.denyPersonalData);
    }

    /** A size x size PNG of the colour rgb (0xRRGGBB), for a generated avatar. */
    static byte[] image(int rgb, int size) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            rows.write(0);
            for (int x = 0; x < size; x++) {
                rows.writeBytes(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
