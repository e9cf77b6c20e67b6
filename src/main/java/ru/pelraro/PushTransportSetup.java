package ru.pelraro;

import ru.pelraro.util.push.PushMessagesTransport;

/**
 * Registers the {@link PushMessagesTransport} the new-mail pushes arrive through.
 */
class PushTransportSetup extends ServiceSetup<PushMessagesTransport> {

    PushTransportSetup() {
        super(PushMessagesTransport.class);
    }

    @Override
    public PushMessagesTransport create(MailApplication application) {
        return new PushMessagesTransport(application);
    }
}
