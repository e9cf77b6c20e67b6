// Test stand-in for a mail provider's IMAP and SMTP servers: GreenMail on 127.0.0.1 on free ports,
// plus the provider-info entry that maps a test domain to it in the app's configuration.
package ru.pelraro.stub.server;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.mail.internet.MimeMessage;

/**
 * IMAP and SMTP (plain sockets, AUTH PLAIN/LOGIN) for IMAP accounts. The app finds them through
 * the provider info of its configuration, matched by the login's domain; the entry format is
 * <pre>
 * [{"domains": ["example.test"],
 *   "imap": [{"host": "127.0.0.1", "port": 40143, "ssl": false, "auth_mechanism": "PLAIN"}],
 *   "smtp": [{"host": "127.0.0.1", "port": 40025, "ssl": false, "auth_mechanism": "PLAIN"}],
 *   "folders": {"Sent": 500000, "Drafts": 500001, "Trash": 500002, "Spam": 950}}]
 * </pre>
 * {@link #registerWith} hands it to a MailServer, which serves it as the configuration's
 * "imap_redirect" string.
 */
public class ImapSmtpServer {

    /** The folders every user gets besides INBOX, as the app's system folders. */
    private static final String[] FOLDERS = {"Sent", "Drafts", "Trash", "Spam"};

    /**
     * The app's ids of those system folders (sent, drafts, trash, spam), which the provider info
     * names them by, as a provider's entry names its own folders.
     */
    private static final long[] FOLDER_IDS = {500000L, 500001L, 500002L, 950L};

    private final GreenMail greenMail;

    private ImapSmtpServer(GreenMail greenMail) {
        this.greenMail = greenMail;
    }

    public static ImapSmtpServer start() {
        ServerSetup smtp = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort();
        ServerSetup imap = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort();
        GreenMail greenMail = new GreenMail(new ServerSetup[]{smtp, imap});
        greenMail.start();
        return new ImapSmtpServer(greenMail);
    }

    public void stop() {
        greenMail.stop();
    }

    public GreenMail greenMail() {
        return greenMail;
    }

    public int imapPort() {
        return greenMail.getImap().getPort();
    }

    public int smtpPort() {
        return greenMail.getSmtp().getPort();
    }

    /** Adds a user (login = the e-mail address) with INBOX, Sent, Drafts, Trash and Spam. */
    public GreenMailUser addUser(String email, String password) {
        GreenMailUser user = greenMail.setUser(email, email, password);
        try {
            for (String folder : FOLDERS) {
                greenMail.getManagers().getImapHostManager().createMailbox(user, folder);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the folders of " + email, e);
        }
        return user;
    }

    /** Sends a plain-text message through this SMTP server. */
    public void deliver(String to, String from, String subject, String text) {
        GreenMailUtil.sendTextEmail(to, from, subject, text, greenMail.getSmtp().getServerSetup());
    }

    /** Every message this SMTP server received (or that was delivered to a user). */
    public MimeMessage[] received() {
        return greenMail.getReceivedMessages();
    }

    /**
     * The messages the user's folder (its full name, e.g. "INBOX" or "Trash") holds and has not
     * marked deleted.
     */
    public java.util.List<com.icegreen.greenmail.store.StoredMessage> messages(String email, String folder) {
        GreenMailUser user = greenMail.getManagers().getUserManager().getUser(email);
        com.icegreen.greenmail.store.MailFolder box = greenMail.getManagers().getImapHostManager().getFolder(user, folder);
        return box == null ? java.util.Collections.<com.icegreen.greenmail.store.StoredMessage>emptyList() : box.getNonDeletedMessages();
    }

    /** The subjects of those messages. */
    public java.util.List<String> subjects(String email, String folder) {
        java.util.List<String> subjects = new java.util.ArrayList<>();
        for (com.icegreen.greenmail.store.StoredMessage message : messages(email, folder)) {
            try {
                subjects.add(message.getMimeMessage().getSubject());
            } catch (javax.mail.MessagingException e) {
                throw new IllegalStateException(e);
            }
        }
        return subjects;
    }

    /** The provider-info string mapping the domains to these servers. */
    public String providersInfo(String... domains) {
        try {
            return new JSONArray().put(new JSONObject()
                    .put("domains", new JSONArray(java.util.Arrays.asList(domains)))
                    .put("imap", new JSONArray().put(endpoint(imapPort())))
                    .put("smtp", new JSONArray().put(endpoint(smtpPort())))
                    .put("folders", folders())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The full names of the system folders with the app's ids for them. */
    private static JSONObject folders() throws JSONException {
        JSONObject folders = new JSONObject();
        for (int i = 0; i < FOLDERS.length; i++) {
            folders.put(FOLDERS[i], FOLDER_IDS[i]);
        }
        return folders;
    }

    private static JSONObject endpoint(int port) throws JSONException {
        return new JSONObject().put("host", "127.0.0.1").put("port", port).put("ssl", false).put("auth_mechanism", "PLAIN");
    }

    /** Makes the server's configuration send the app to these servers for the domains. */
    public void registerWith(MailServer server, String... domains) {
        server.setProvidersInfo(providersInfo(domains));
    }
}
