package ru.pelraro.util.push;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Which folders of an account are polled for new mail while no push arrives: the inbox, where
 * new mail lands.
 */
public class LocalPushPollingStrategy {

    public LocalPushPollingStrategy(Context context) {
    }

    public Collection<Long> getCheckedFolders(Context context, String account) {
        return Collections.singletonList(MailBoxFolder.FOLDER_ID_INBOX);
    }
}
