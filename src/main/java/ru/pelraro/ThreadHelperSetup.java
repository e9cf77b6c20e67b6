package ru.pelraro;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;

/**
 * Registers the {@link ExecutorFactory} that builds the thread pool behind each named executor of
 * the request arbiter.
 */
class ThreadHelperSetup extends ServiceSetup<ExecutorFactory> {

    ThreadHelperSetup() {
        super(ExecutorFactory.class);
    }

    @Override
    public ExecutorFactory create(MailApplication application) {
        return new ExecutorFactory();
    }
}
