package ru.pelraro.mailbox.cmd.imap;

import java.util.Collections;
import java.util.List;

/**
 * The provider entry of the configuration that matched an account's domain, or the "not found"
 * answer when none matched. {@link #getProviderInfo()} is the entry serialized, as kept with the
 * account.
 */
public class ProviderInfo implements ImapProvider {

    private final boolean supported;
    private final boolean credentialsNotFound;
    private final List<Endpoint> imapEndpoints;
    private final List<Endpoint> smtpEndpoints;

    ProviderInfo(boolean supported, List<Endpoint> imapEndpoints, List<Endpoint> smtpEndpoints) {
        this(supported, false, imapEndpoints, smtpEndpoints);
    }

    private ProviderInfo(boolean supported, boolean credentialsNotFound, List<Endpoint> imapEndpoints, List<Endpoint> smtpEndpoints) {
        this.supported = supported;
        this.credentialsNotFound = credentialsNotFound;
        this.imapEndpoints = imapEndpoints;
        this.smtpEndpoints = smtpEndpoints;
    }

    /**
     * No provider entry knows the domain, so there are no servers to log in to.
     */
    static ProviderInfo notFound() {
        return new ProviderInfo(false, true, Collections.<Endpoint>emptyList(), Collections.<Endpoint>emptyList());
    }

    @Override
    public boolean isSupported() {
        return supported;
    }

    @Override
    public boolean isCredentialsNotFound() {
        return credentialsNotFound;
    }

    @Override
    public List<Endpoint> getImapEndpoints() {
        return imapEndpoints;
    }

    @Override
    public List<Endpoint> getSmtpEndpoints() {
        return smtpEndpoints;
    }

    public String getProviderInfo() {
        return ProviderInfoSerializer.serialize(this);
    }
}
