package ru.pelraro.util.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

/**
 * The push settings to send for several accounts of the device: the device's push token, whether
 * all notifications are muted, and which notification groups and senders are switched off.
 */
public class MultiAccountSettings {

    private final String mPushToken;
    private final boolean mMuteAll;
    private final List<MailboxProfile> mProfiles;
    private final FilterAccessor mFilters;

    public MultiAccountSettings(String pushToken, boolean muteAll, List<MailboxProfile> profiles, FilterAccessor filters) {
        mPushToken = pushToken;
        mMuteAll = muteAll;
        mProfiles = Collections.unmodifiableList(new ArrayList<>(profiles));
        mFilters = filters != null ? filters : new FilterAccessor();
    }

    public String getPushToken() {
        return mPushToken;
    }

    public boolean isMuteAll() {
        return mMuteAll;
    }

    public List<MailboxProfile> getProfiles() {
        return mProfiles;
    }

    public FilterAccessor getFilters() {
        return mFilters;
    }
}
