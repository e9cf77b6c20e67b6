/*
 * Declares settings synchronization for a list of mailbox profiles or for a single profile.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.List;

public interface SettingsSync {

    void syncSettingsForAccounts(@NonNull List<MailboxProfile> profiles);

    void syncSettingsForAccount(@NonNull MailboxProfile profile);
}
