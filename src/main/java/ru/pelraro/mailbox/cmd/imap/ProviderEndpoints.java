package ru.pelraro.mailbox.cmd.imap;

import java.util.List;

/**
 * The IMAP and SMTP servers a login may choose from.
 */
public interface ProviderEndpoints {

    List<Endpoint> getImapEndpoints();

    List<Endpoint> getSmtpEndpoints();
}
