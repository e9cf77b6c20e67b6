package ru.pelraro.mailbox.content.impl;

import javax.annotation.Nullable;

import java.util.Set;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Gives an account's mail domain for analytics when it is one the app knows by name, and "other"
 * for any other domain, so no private domain is reported. Without the list of known domains, or
 * for a login without a domain, the event is to be dropped (abort).
 */
public class UsedDomainsEvaluator {

    private static final String OTHER_DOMAIN = "other";

    @Nullable
    private final Set<String> mKnownDomains;
    private boolean mAbort;

    public UsedDomainsEvaluator(@Nullable Set<String> knownDomains) {
        mKnownDomains = knownDomains;
    }

    @Nullable
    public String evaluate(MailboxProfile profile) {
        if (mKnownDomains == null) {
            mAbort = true;
            return null;
        }
        String domain;
        try {
            domain = Authenticator.getDomain(profile.getLogin());
        } catch (IllegalArgumentException e) {
            mAbort = true;
            return null;
        }
        return mKnownDomains.contains(domain) ? domain : OTHER_DOMAIN;
    }

    public boolean abort() {
        return mAbort;
    }
}
