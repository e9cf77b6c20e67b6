// Test stand-in for the mail service's storage: the in-memory state behind MailServer (accounts,
// tokens, folders, messages, threads, filters, contacts, attachments, push settings, helpers).
package ru.pelraro.stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The mailbox model of the stand-in server. Every method locks the whole mailbox, so a test can
 * read the state while the app talks to the server.
 */
public class Mailbox {

    public static final long INBOX = 0L;
    public static final long SPAM = 950L;
    public static final long SENT = 500000L;
    public static final long DRAFTS = 500001L;
    public static final long TRASH = 500002L;
    public static final long ARCHIVE = 500009L;
    /** Scheduled mail waits here, with its send date, until it is sent. */
    public static final long OUTBOX = 500014L;
    /**
     * The meta-thread categories and the meta folders that gather the inbox messages of each
     * (listed while the account has meta-threads on).
     */
    public static final String[] CATEGORIES = {"social", "newsletters", "promo"};
    public static final long[] META_FOLDERS = {500011L, 500013L, 500012L};
    private static final String[] META_NAMES = {"Social", "Newsletters", "Promo"};
    /** How many filters an account may have; adding one more is refused with "over_limit". */
    public static final int MAX_FILTERS = 20;

    private static final long[] SYSTEM_IDS = {INBOX, SPAM, SENT, DRAFTS, TRASH, ARCHIVE, OUTBOX};
    private static final String[] SYSTEM_NAMES = {"Inbox", "Spam", "Sent", "Drafts", "Trash", "Archive", "Outbox"};
    private static final long FIRST_USER_FOLDER = 1L;
    /** The helper whose state is the account's threads setting (the app's HelperType.THREAD_HELPER). */
    public static final String THREADS_HELPER = "63";

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Attachment> uploads = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);

    /** What the server was asked to do outside any account (radar batches, crash reports, pongs). */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    synchronized void event(String event) {
        events.add(event);
    }

    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public synchronized Account addAccount(String login, String password) {
        Account account = new Account(login.toLowerCase(Locale.ROOT), password);
        accounts.put(account.login, account);
        return account;
    }

    synchronized void removeAccount(Account account) {
        accounts.remove(account.login);
    }

    public synchronized Account account(String login) {
        return login == null ? null : accounts.get(login.toLowerCase(Locale.ROOT));
    }

    public synchronized Collection<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** The account whose current access or mpop token this is, or null for a bad token. */
    public synchronized Account byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (token.equals(account.accessToken) || token.equals(account.mpopToken)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Account byRefreshToken(String token) {
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.refreshToken)) {
                return account;
            }
        }
        return null;
    }

    /** Checks the password and hands out fresh tokens; null when the login or password is wrong. */
    public synchronized Account signIn(String login, String password) {
        Account account = account(login);
        if (account == null || !account.password.equals(password)) {
            return null;
        }
        account.issueTokens();
        return account;
    }

    synchronized Attachment upload(String name, String contentType, byte[] data) {
        Attachment attachment = new Attachment(newId(), name, contentType, data);
        uploads.put(attachment.id, attachment);
        return attachment;
    }

    synchronized Attachment takeUpload(String id) {
        return uploads.remove(id);
    }

    synchronized boolean removeUpload(String id) {
        return uploads.remove(id) != null;
    }

    /** An uploaded or stored attachment by its id, from any account. */
    synchronized Attachment attachment(String id) {
        if (uploads.containsKey(id)) {
            return uploads.get(id);
        }
        for (Account account : accounts.values()) {
            for (Message message : account.messages.values()) {
                for (Attachment attachment : message.attachments) {
                    if (attachment.id.equals(id)) {
                        return attachment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends a message from the account: a copy goes to its Sent folder, and each recipient that
     * has an account here gets one in its inbox (after its filters). Returns the Sent copy.
     */
    public synchronized Message send(Account from, Message draft) {
        Message sent = from.store(draft.copy(newId()), SENT);
        sent.unread = false;
        for (String address : draft.allRecipients()) {
            Account to = account(address);
            if (to != null) {
                to.deliver(draft.copy(newId()));
            }
        }
        from.rememberCorrespondents(draft);
        return sent;
    }

    /** One user of the server. */
    public class Account {
        public final String login;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String phone = "";
        public String phoneOperator = "";
        public boolean metaThreadsEnabled;
        /** Password sign-in takes a second step (a code on the service's own page). */
        public boolean secondStep;
        /** The user refused the processing of their personal data (the "mail check"). */
        public boolean denyPersonalData;
        public byte[] avatar;
        String accessToken;
        String refreshToken;
        String mpopToken;
        final String userId;
        long lastModified = 1;
        private long nextFolderId = FIRST_USER_FOLDER;
        final Map<Long, Folder> folders = new LinkedHashMap<>();
        final Map<String, Message> messages = new LinkedHashMap<>();
        final Map<String, Filter> filters = new LinkedHashMap<>();
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        final Map<String, String> pushSettings = new LinkedHashMap<>();
        /** Senders whose mailing lists the user unsubscribed from (messages/unsubscribe). */
        public final java.util.Set<String> unsubscribed = new LinkedHashSet<>();
        final Map<String, Map<String, String>> helpers = new LinkedHashMap<>();
        /** The account's cloud storage: folder path to the names of the files saved there. */
        public final Map<String, List<String>> cloud = new LinkedHashMap<>();
        /** Files being uploaded to the cloud: cloud hash to the bytes received so far. */
        public final Map<String, java.io.ByteArrayOutputStream> cloudUploads = new LinkedHashMap<>();
        /** Bytes the cloud storage still takes. */
        public long cloudFreeBytes = 10L * 1024 * 1024;
        /** How many messages the account may have in Sent: the server refuses to send more (an outgoing limit). */
        public int sendLimit = Integer.MAX_VALUE;

        Account(String login, String password) {
            this.login = login;
            this.password = password;
            this.userId = newId();
            for (int i = 0; i < SYSTEM_IDS.length; i++) {
                Folder folder = new Folder(SYSTEM_IDS[i], SYSTEM_NAMES[i], -1, true);
                folders.put(folder.id, folder);
            }
            // a new account has threads on: the state of its threads helper, which the app saves
            setHelperState(THREADS_HELPER, true);
            issueTokens();
        }

        /** Threads mode: the state of the threads helper the app saves (helpers/save id 63). */
        public boolean threadsEnabled() {
            synchronized (Mailbox.this) {
                Map<String, String> helper = helpers.get(THREADS_HELPER);
                return helper != null && Boolean.parseBoolean(helper.get("state"));
            }
        }

        void issueTokens() {
            accessToken = UUID.randomUUID().toString();
            refreshToken = UUID.randomUUID().toString();
            mpopToken = UUID.randomUUID().toString();
        }

        public String accessToken() {
            synchronized (Mailbox.this) {
                return accessToken;
            }
        }

        public String refreshToken() {
            synchronized (Mailbox.this) {
                return refreshToken;
            }
        }

        public String mpopToken() {
            synchronized (Mailbox.this) {
                return mpopToken;
            }
        }

        /** Drops every token, as a sign-out or an expired session does on the real service. */
        public void expireTokens() {
            synchronized (Mailbox.this) {
                accessToken = null;
                refreshToken = null;
                mpopToken = null;
            }
        }

        public String domain() {
            return login.substring(login.indexOf('@') + 1);
        }

        void touch() {
            lastModified = Math.max(lastModified + 1, System.currentTimeMillis());
        }

        public long lastModified() {
            synchronized (Mailbox.this) {
                return lastModified;
            }
        }

        public Folder folder(long id) {
            synchronized (Mailbox.this) {
                for (Folder meta : metaFolders()) {
                    if (meta.id == id) {
                        return meta;
                    }
                }
                return folders.get(id);
            }
        }

        public List<Folder> folders() {
            synchronized (Mailbox.this) {
                List<Folder> all = new ArrayList<>(folders.values());
                all.addAll(metaFolders());
                return all;
            }
        }

        /** The meta folders, while the account has meta-threads on. */
        List<Folder> metaFolders() {
            List<Folder> result = new ArrayList<>();
            for (int i = 0; metaThreadsEnabled && i < META_FOLDERS.length; i++) {
                result.add(new Folder(META_FOLDERS[i], META_NAMES[i], -1, true));
            }
            return result;
        }

        /** The category a meta folder gathers; null for the other folders. */
        public String categoryOfFolder(long folderId) {
            for (int i = 0; i < META_FOLDERS.length; i++) {
                if (META_FOLDERS[i] == folderId) {
                    return CATEGORIES[i];
                }
            }
            return null;
        }

        public Folder addFolder(String name, long parentId, String folderPassword) {
            synchronized (Mailbox.this) {
                while (folders.containsKey(nextFolderId) || nextFolderId == SPAM) {
                    nextFolderId++;
                }
                Folder folder = new Folder(nextFolderId++, name, parentId, false);
                folder.password = folderPassword == null || folderPassword.isEmpty() ? null : folderPassword;
                folders.put(folder.id, folder);
                touch();
                return folder;
            }
        }

        /** Removes a user folder; its messages go to the trash. */
        boolean removeFolder(long id) {
            Folder folder = folders.get(id);
            if (folder == null || folder.system) {
                return false;
            }
            for (Message message : inFolder(id)) {
                message.previousFolderId = INBOX;
                message.folderId = TRASH;
            }
            folders.remove(id);
            touch();
            return true;
        }

        public Message message(String id) {
            synchronized (Mailbox.this) {
                return messages.get(id);
            }
        }

        /** Messages of a folder, newest first. */
        public List<Message> inFolder(long folderId) {
            synchronized (Mailbox.this) {
                List<Message> result = new ArrayList<>();
                String category = categoryOfFolder(folderId);
                for (Message message : messages.values()) {
                    if (category != null ? message.folderId == INBOX && category.equals(message.category)
                            : message.folderId == folderId) {
                        result.add(message);
                    }
                }
                result.sort(Message.NEWEST_FIRST);
                return result;
            }
        }

        /** Threads of a folder (messages grouped by thread id), newest first. */
        List<List<Message>> threads(long folderId) {
            Map<String, List<Message>> byThread = new LinkedHashMap<>();
            for (Message message : inFolder(folderId)) {
                byThread.computeIfAbsent(message.threadId, k -> new ArrayList<>()).add(message);
            }
            return new ArrayList<>(byThread.values());
        }

        List<Message> thread(String threadId) {
            List<Message> result = new ArrayList<>();
            for (Message message : messages.values()) {
                if (message.threadId.equals(threadId)) {
                    result.add(message);
                }
            }
            result.sort(Message.NEWEST_FIRST);
            return result;
        }

        /** Puts a message in a folder as it is (no filters); gives it a thread. */
        public Message store(Message message, long folderId) {
            synchronized (Mailbox.this) {
                message.folderId = folderId;
                message.owner = this;
                if (message.threadId == null) {
                    message.threadId = threadFor(message);
                }
                messages.put(message.id, message);
                touch();
                return message;
            }
        }

        /** Delivers an incoming message: the first matching filter decides where it goes. */
        public Message deliver(Message message) {
            synchronized (Mailbox.this) {
                long target = INBOX;
                for (Filter filter : filters.values()) {
                    if (filter.enabled && filter.matches(message)) {
                        if (filter.markRead) {
                            message.unread = false;
                        }
                        if (filter.flag) {
                            message.flagged = true;
                        }
                        target = filter.delete ? TRASH : folders.containsKey(filter.folderId) ? filter.folderId : INBOX;
                        break;
                    }
                }
                return store(message, target);
            }
        }

        private String threadFor(Message message) {
            if (message.inReplyTo != null && messages.containsKey(message.inReplyTo)) {
                return messages.get(message.inReplyTo).threadId;
            }
            String key = message.subjectKey();
            for (Message other : messages.values()) {
                if (other.subjectKey().equals(key) && !key.isEmpty()) {
                    return other.threadId;
                }
            }
            return "t" + newId();
        }

        void move(Message message, long folderId) {
            message.previousFolderId = message.folderId;
            message.folderId = folderId;
            touch();
        }

        /** Moves a message back to the folder it was moved or deleted from. */
        void restore(Message message) {
            move(message, folders.containsKey(message.previousFolderId) ? message.previousFolderId : INBOX);
        }

        /** Deletes a message: to the trash, or for good when it is already there. */
        void delete(Message message) {
            if (message.folderId == TRASH || message.folderId == DRAFTS) {
                messages.remove(message.id);
            } else {
                message.previousFolderId = message.folderId;
                message.folderId = TRASH;
            }
            touch();
        }

        void clearFolder(long folderId) {
            for (Message message : inFolder(folderId)) {
                messages.remove(message.id);
            }
            touch();
        }

        void rememberCorrespondents(Message message) {
            for (String address : message.allRecipients()) {
                if (!contacts.containsKey(address)) {
                    Contact contact = new Contact(newId(), address, "");
                    contacts.put(contact.email, contact);
                }
            }
        }

        public List<Message> sent() {
            return inFolder(SENT);
        }

        public List<Message> scheduled() {
            return inFolder(OUTBOX);
        }

        /** Takes a scheduled message out of the outbox, to be sent. */
        void unschedule(Message message) {
            synchronized (Mailbox.this) {
                messages.remove(message.id);
                touch();
            }
        }

        public List<Filter> filters() {
            synchronized (Mailbox.this) {
                return new ArrayList<>(filters.values());
            }
        }

        public Filter addFilter(Filter filter) {
            synchronized (Mailbox.this) {
                filters.put(filter.id, filter);
                touch();
                return filter;
            }
        }

        public List<Contact> contacts() {
            synchronized (Mailbox.this) {
                return new ArrayList<>(contacts.values());
            }
        }

        public Contact addContact(String email, String name) {
            synchronized (Mailbox.this) {
                Contact contact = new Contact(newId(), email.toLowerCase(Locale.ROOT), name);
                contacts.put(contact.email, contact);
                return contact;
            }
        }

        /** The saved state of the helper with the id (state, time, show and close counts), or null. */
        public Map<String, String> helper(String id) {
            synchronized (Mailbox.this) {
                Map<String, String> helper = helpers.get(id);
                return helper == null ? null : new LinkedHashMap<>(helper);
            }
        }

        /** Sets the state of the helper with the id, as a save of it from another client would. */
        public void setHelperState(String id, boolean state) {
            synchronized (Mailbox.this) {
                Map<String, String> helper = helpers.computeIfAbsent(id, k -> new LinkedHashMap<>());
                helper.put("state", String.valueOf(state));
                helper.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            }
        }

        public Map<String, String> pushSettings() {
            synchronized (Mailbox.this) {
                return new LinkedHashMap<>(pushSettings);
            }
        }
    }

    /** A folder; system folders have the fixed ids the app requires. */
    public static class Folder {
        public final long id;
        public String name;
        public long parentId;
        public final boolean system;
        /** Set for a password-protected folder. */
        public String password;
        /** Tokens that opened this folder with its password. */
        final List<String> openedBy = new ArrayList<>();

        Folder(long id, String name, long parentId, boolean system) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.system = system;
        }

        boolean isOpenFor(String token) {
            return password == null || openedBy.contains(token);
        }
    }

    /** A message. Addresses are plain lower-case e-mail addresses. */
    public static class Message {
        public final String id;
        public long folderId;
        long previousFolderId = INBOX;
        public String threadId;
        public String from = "";
        public String fromName = "";
        public List<String> to = new ArrayList<>();
        public List<String> cc = new ArrayList<>();
        public List<String> bcc = new ArrayList<>();
        public String subject = "";
        public String text = "";
        public String html = "";
        /** Seconds since the epoch. */
        public long date = System.currentTimeMillis() / 1000;
        public boolean unread = true;
        public boolean flagged;
        public boolean answered;
        public boolean forwarded;
        public int priority = 3;
        /** The kind of sender (one of CATEGORIES: social, newsletters, promo), or null. */
        public String category;
        public String inReplyTo;
        /** The id the app gave the message being composed (legacy "message" field). */
        public String composeId;
        /** For scheduled mail: when to send, seconds since the epoch. */
        public long sendDate;
        public final List<Attachment> attachments = new ArrayList<>();
        /** Money transfers sent with the message. */
        public final List<MoneyTransfer> money = new ArrayList<>();
        /** Sent through a mailing list: the user can unsubscribe from it (can_unsubscribe). */
        public boolean mailingList;
        /** The short answers suggested for the message (smart replies). */
        public final List<String> smartReplies = new ArrayList<>();

        public Message(String id) {
            this.id = id;
        }

        /** The account that stores the message. */
        Account owner;

        /**
         * The folder the clients see the message in: while its account has meta-threads on, an
         * inbox message of a category is in that category's meta folder.
         */
        long shownFolderId() {
            for (int i = 0; owner != null && owner.metaThreadsEnabled && folderId == INBOX && i < CATEGORIES.length; i++) {
                if (CATEGORIES[i].equals(category)) {
                    return META_FOLDERS[i];
                }
            }
            return folderId;
        }

        /**
         * Newest first: by date, and within one second by arrival (the server's ids grow with
         * arrival), as a server lists a folder.
         */
        static final java.util.Comparator<Message> NEWEST_FIRST = (a, b) -> a.date != b.date ? Long.compare(b.date, a.date)
                : a.id.length() != b.id.length() ? Integer.compare(b.id.length(), a.id.length()) : b.id.compareTo(a.id);

        Message copy(String newId) {
            Message copy = new Message(newId);
            copy.from = from;
            copy.fromName = fromName;
            copy.to = new ArrayList<>(to);
            copy.cc = new ArrayList<>(cc);
            copy.bcc = new ArrayList<>(bcc);
            copy.subject = subject;
            copy.text = text;
            copy.html = html;
            copy.date = date;
            copy.priority = priority;
            copy.inReplyTo = inReplyTo;
            for (Attachment attachment : attachments) {
                copy.attachments.add(attachment.copy(newId + "." + copy.attachments.size()));
            }
            return copy;
        }

        List<String> allRecipients() {
            List<String> all = new ArrayList<>(to);
            all.addAll(cc);
            all.addAll(bcc);
            return all;
        }

        String subjectKey() {
            return subject.replaceAll("(?i)^((re|fwd?)\\s*:\\s*)+", "").trim().toLowerCase(Locale.ROOT);
        }

        String snippet(int limit) {
            String plain = text.isEmpty() ? html.replaceAll("<[^>]*>", " ") : text;
            plain = plain.replaceAll("\\s+", " ").trim();
            return limit > 0 && plain.length() > limit ? plain.substring(0, limit) : plain;
        }

        int size() {
            int size = text.length() + html.length();
            for (Attachment attachment : attachments) {
                size += attachment.data.length;
            }
            return size;
        }
    }

    /** An attachment, or a file uploaded before it is sent. */
    /** A money transfer sent with a message: PENDING until the receiver takes it or the sender cancels it. */
    public static class MoneyTransfer {
        public final String transactionId;
        public final String amount;
        public final String currency;
        public final String cardType;
        /** Seconds since the epoch. */
        public final long expirationDate;
        public String state = "PENDING";

        public MoneyTransfer(String transactionId, String amount, String currency, String cardType, long expirationDate) {
            this.transactionId = transactionId;
            this.amount = amount;
            this.currency = currency;
            this.cardType = cardType;
            this.expirationDate = expirationDate;
        }
    }

    public static class Attachment {
        public final String id;
        public final String name;
        public final String contentType;
        public final byte[] data;

        public Attachment(String id, String name, String contentType, byte[] data) {
            this.id = id;
            this.name = name;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.data = data;
        }

        Attachment copy(String newId) {
            return new Attachment(newId, name, contentType, data);
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** A weak ETag from the content, for If-None-Match. */
        String etag() {
            return "\"" + Integer.toHexString(java.util.Arrays.hashCode(data)) + "\"";
        }
    }

    /** A mail filter: conditions that all must hold, and what to do with a matching message. */
    public static class Filter {
        public final String id;
        public String name = "";
        /** Senders it looks for: mail from any of them matches (none: any sender). */
        public List<String> fromContains = new ArrayList<>();
        public String subjectContains = "";
        public String toContains = "";
        public long folderId = INBOX;
        public boolean markRead;
        public boolean flag;
        public boolean delete;
        public boolean enabled = true;

        public Filter(String id) {
            this.id = id;
        }

        boolean matches(Message message) {
            return (fromContains.isEmpty() || fromContains.stream().anyMatch(f -> contains(message.from + " " + message.fromName, f)))
                    && contains(message.subject, subjectContains)
                    && contains(String.join(" ", message.to) + " " + String.join(" ", message.cc), toContains);
        }

        private static boolean contains(String value, String part) {
            return part.isEmpty() || value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
        }
    }

    /** An address book entry. */
    public static class Contact {
        public final String id;
        public final String email;
        public String name;

        Contact(String id, String email, String name) {
            this.id = id;
            this.email = email;
            this.name = name == null ? "" : name;
        }
    }
}
