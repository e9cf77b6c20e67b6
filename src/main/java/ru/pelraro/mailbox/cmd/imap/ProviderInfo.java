package ru.pelraro.mailbox.cmd.imap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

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
    private final Map<String, Long> folderIds;

    ProviderInfo(boolean supported, List<Endpoint> imapEndpoints, List<Endpoint> smtpEndpoints, Map<String, Long> folderIds) {
        this(supported, false, imapEndpoints, smtpEndpoints, folderIds);
    }

    private ProviderInfo(boolean supported, boolean credentialsNotFound, List<Endpoint> imapEndpoints, List<Endpoint> smtpEndpoints,
                         Map<String, Long> folderIds) {
        this.supported = supported;
        this.credentialsNotFound = credentialsNotFound;
        this.imapEndpoints = imapEndpoints;
        this.smtpEndpoints = smtpEndpoints;
        this.folderIds = folderIds;
    }

    /**
     * No provider entry knows the domain, so there are no servers to log in to.
     */
    static ProviderInfo notFound() {
        return new ProviderInfo(false, true, Collections.<Endpoint>emptyList(), Collections.<Endpoint>emptyList(),
                Collections.<String, Long>emptyMap());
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

    @Override
    public long lookupId(String folderFullName) {
        Long id = folderIds.get(folderFullName);
        return id == null ? -1 : id;
    }

    Map<String, Long> getFolderIds() {
        return folderIds;
    }

    public String getProviderInfo() {
        return ProviderInfoSerializer.serialize(this);
    }
}
