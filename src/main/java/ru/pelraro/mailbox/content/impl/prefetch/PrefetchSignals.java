/*
 * Callbacks through which the app feeds events to the prefetch logic. Every user or account event
 * carries the MailboxContext it concerns. The battery, network and connection-quality changes take
 * only the new device-wide state, with no mailbox context.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.push.NewMailPush;

/**
 * What the app tells the background prefetch: what the user does, and changes of the device's
 * battery, network and connection quality.
 */
public interface PrefetchSignals {

    void onPrefetchComplete(MailboxContext mailboxContext);

    void onBecameActive(MailboxContext mailboxContext);

    /**
     * The folder id is passed beside the context rather than read from it.
     */
    void onFolderChanged(MailboxContext mailboxContext, long folderId);

    void onPullToRefresh(MailboxContext mailboxContext);

    /**
     * Mail and thread ids are strings here, while folder ids are longs.
     */
    void onMailOpened(MailboxContext mailboxContext, String mailMessageId);

    void onPush(MailboxContext mailboxContext, NewMailPush newMailPush);

    void onThreadOpened(MailboxContext mailboxContext, String threadId);

    void onBatteryStateChanged(BatteryStateReceiver.BatteryState newState);

    void onNetworkStateChanged(NetworkStateReceiver.NetworkState newState);

    void onConnectionQualityChanged(ConnectionQuality newQuality);

    void onLogout(MailboxContext mailboxContext);

    void onManualSync(MailboxContext mailboxContext);

    /**
     * Passes the ids of the messages currently shown for that mailbox context.
     */
    void onMessagesOnScreen(MailboxContext mailboxContext, List<String> msgIds);

    void onCancel(MailboxContext mailboxContext);
}
