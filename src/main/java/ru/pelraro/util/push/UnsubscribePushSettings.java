/*
 * Holds an expired push token together with the accounts it should be unsubscribed for; both are
 * fixed once built.
 */
package ru.pelraro.util.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * What to unsubscribe from pushes: the device's expired push token, for the given accounts.
 */
public class UnsubscribePushSettings {

    private final String mExpiredPushToken;
    private final List<MailboxProfile> mProfiles;

    public UnsubscribePushSettings(String expiredPushToken, List<MailboxProfile> profiles) {
        mExpiredPushToken = expiredPushToken;
        // The copy means later changes to the caller's list do not show here, and the wrapper
        // rejects any change through getProfiles.
        mProfiles = Collections.unmodifiableList(new ArrayList<>(profiles));
    }

    public String getExpiredPushToken() {
        return mExpiredPushToken;
    }

    public List<MailboxProfile> getProfiles() {
        return mProfiles;
    }
}
