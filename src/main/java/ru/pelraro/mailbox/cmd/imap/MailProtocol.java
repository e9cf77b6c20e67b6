package ru.pelraro.mailbox.cmd.imap;

import java.util.Properties;

import javax.mail.Session;

/**
 * Makes the javax.mail session that reaches one of a login's servers: host, port, SSL and the
 * auth mechanism go into the session's properties, since the store and Transport.send take only
 * the host and the credentials.
 */
enum MailProtocol {

    IMAP("imap") {
        @Override
        Endpoint endpoint(ContentHost host) {
            return host.getServer();
        }
    },
    SMTP("smtp") {
        @Override
        Endpoint endpoint(ContentHost host) {
            return host.getSmtpServer();
        }
    };

    private static final int TIMEOUT_MILLIS = 30000;

    private final String name;

    MailProtocol(String name) {
        this.name = name;
    }

    abstract Endpoint endpoint(ContentHost host);

    String getTransportName(ContentHost host) {
        return name;
    }

    Session create(ContentHost host) {
        Endpoint endpoint = endpoint(host);
        String prefix = "mail." + name + ".";
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", SMTP.name);
        props.setProperty(prefix + "host", endpoint.getHost());
        props.setProperty(prefix + "port", String.valueOf(endpoint.getPort()));
        props.setProperty(prefix + "ssl.enable", String.valueOf(endpoint.getAuth() == Endpoint.Auth.SSL));
        props.setProperty(prefix + "auth", "true");
        // An access token (ATOKEN) is sent in place of a password.
        props.setProperty(prefix + "auth.mechanisms",
                endpoint.getAuthMechanism() == Endpoint.AuthMechanism.XOAUTH2 ? "XOAUTH2" : "PLAIN LOGIN");
        props.setProperty(prefix + "connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        props.setProperty(prefix + "timeout", String.valueOf(TIMEOUT_MILLIS));
        return Session.getInstance(props);
    }
}
