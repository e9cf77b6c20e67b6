package ru.pelraro.mailbox.cmd.imap;

import javax.mail.Session;

/**
 * The kind of server a store is opened on.
 */
enum ProviderType {

    IMAP(MailProtocol.IMAP);

    private final MailProtocol protocol;

    ProviderType(MailProtocol protocol) {
        this.protocol = protocol;
    }

    Session create(ContentHost host) {
        return protocol.create(host);
    }

    String getTransportName(ContentHost host) {
        return protocol.getTransportName(host);
    }
}
