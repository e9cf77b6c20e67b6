package ru.pelraro.mailbox.cmd.imap;

/**
 * The credentials of an IMAP/SMTP session: the login, its password or token, and the IMAP and
 * SMTP servers chosen for it. Built by the login as {@link ImapCredentials}.
 */
public class ContentHost {

    private final String login;
    private final String password;
    private final Endpoint server;
    private final Endpoint smtpServer;

    ContentHost(String login, String password, Endpoint server, Endpoint smtpServer) {
        this.login = login;
        this.password = password;
        this.server = server;
        this.smtpServer = smtpServer;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The IMAP server.
     */
    public Endpoint getServer() {
        return server;
    }

    public Endpoint getSmtpServer() {
        return smtpServer;
    }

    /**
     * The kind of secret held: the IMAP server's auth mechanism (a password or an OAuth token).
     */
    public String getAccountType() {
        return server.getAuthMechanism().name();
    }
}
