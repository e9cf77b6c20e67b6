/*
 * Ties an access event to the mail service running it: the service is the event's host context and
 * its error delegate. When the event finishes, it reports itself back to the service, and it skips
 * that report when getFragment no longer returns the service.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;

import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.BaseAccessEvent;

/**
 * An access event run by the mail service; the service keeps running until its events are done.
 */
abstract class ServiceAccessEvent extends BaseAccessEvent<MailServiceImpl> {

    private static final long serialVersionUID = -3598329591617403845L;

    ServiceAccessEvent(MailServiceImpl service) {
        super(service);
    }

    MailServiceImpl getService() {
        return getFragment();
    }

    @Override
    protected Context getHostContext(MailServiceImpl service) {
        return service;
    }

    @Override
    protected AccessibilityErrorDelegate getErrorDelegate() {
        return getService();
    }

    @Override
    protected void onEventComplete() {
        MailServiceImpl service = getService();
        if (service != null) {
            service.onEventComplete(this);
        }
    }
}
