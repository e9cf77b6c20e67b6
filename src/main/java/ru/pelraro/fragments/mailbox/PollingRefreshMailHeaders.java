/*
 * Repeats a mail header refresh after a fixed delay while the server is still activating the
 * account. The parent event does the actual refresh. This class only postpones it, and a later run
 * that finds the server still not ready starts the next poll.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The same refresh again, a while later: used while the server has not finished activating IMAP
 * for the account. Each run that finds it still not ready starts the next one.
 */
@LogConfig(logLevel = Level.D, logTag = "PollingRefreshMailHeaders")
public class PollingRefreshMailHeaders<T extends MailItem<?>, ID extends Serializable> extends RefreshMailHeadersEvent<T, ID> {

    private static final long serialVersionUID = -6270833120158927512L;
    private static final Log LOG = Log.getLog(PollingRefreshMailHeaders.class);
    /**
     * With 5000 ms, consecutive attempts start at least five seconds apart.
     */
    private static final long POLL_INTERVAL_MS = 5000L;

    PollingRefreshMailHeaders(HeadersFragment<RefreshReceiver<T>> fragment, EntityManagerFactory<T, ID> factory,
                              ID containerId, RequestInitiator requestInitiator, int position, int limit) {
        // The parent constructor takes position before containerId, so the two swap places here.
        super(fragment, factory, position, containerId, requestInitiator, limit);
    }

    @Override
    public void access(final AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // access returns at once, and the refresh runs later on the main thread. Any exception is
        // therefore raised inside the runnable, not at the caller.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If isEmpty() is true by the time the delay ends, the refresh is skipped and
                // nothing further happens.
                if (!isEmpty()) {
                    try {
                        PollingRefreshMailHeaders.super.access(accessCallBackHolder);
                    } catch (AccessibilityException e) {
                        // A denied refresh still completes the event, so whatever waits on it is
                        // not left hanging.
                        LOG.w("Polling refresh denied", e);
                        onEventComplete();
                    }
                }
            }
        }, POLL_INTERVAL_MS);
    }
}
