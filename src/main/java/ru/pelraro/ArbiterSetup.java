package ru.pelraro;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;

/**
 * Registers the {@link RequestArbiter} that runs the app's commands. It is built on first use, with
 * the thread pools of the {@link ExecutorFactory} that {@link ThreadHelperSetup} registers.
 */
class ArbiterSetup extends LazyServiceSetup<RequestArbiter> {

    ArbiterSetup() {
        super(RequestArbiter.class);
    }

    @Override
    public RequestArbiter create(MailApplication application) {
        return new RequestArbiter(application, application.getLocator().locate(ExecutorFactory.class));
    }
}
