/*
 * When an event is refused because the data manager is not ready, it queues a listener on that
 * manager that sends the event again once initialization finishes. The host is transient, so it is
 * null after deserialization until setHost is called again.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.Serializable;

/**
 * Runs an event again once the data manager has finished loading.
 */
public class DataManagerAccessProcessor implements Serializable {

    private static final long serialVersionUID = 3524963405883126785L;

    private transient Host mHost;

    public void setHost(Host host) {
        mHost = host;
    }

    public void onDataManagerNotReady(final AccessCallBack callBack, final DataManager dataManager) {
        // Only access events are queued again; other callbacks are not retried.
        if (callBack instanceof AccessEvent) {
            dataManager.addInitializedListener(new Runnable() {
                @Override
                public void run() {
                    AccessEvent<?> event = (AccessEvent<?>) callBack;
                    // The host is checked when the listener fires, not when it is queued, so a
                    // host set again in the meantime is still used.
                    if (mHost != null && !event.isEmpty()) {
                        event.onAccessed();
                        // The event goes through a new accessor bound to the host's current data
                        // manager, not the one captured when it was refused.
                        new SimpleAccessor(null, mHost.getDataManager()).access(event, event);
                    }
                }
            });
        }
    }

    public interface Host {

        Context getContext();

        DataManager getDataManager();
    }
}
