package ru.pelraro;

import ru.pelraro.mailapp.resolver.ResolverDispatcher;
import ru.pelraro.mailapp.resolver.ResolverProvider;
import ru.pelraro.mailbox.arbiter.RequestArbiter;

/**
 * Registers the {@link ResolverProvider} that turns a contextual link (account, contact, file,
 * url...) into the action that opens it.
 */
class ContextHelperSetup extends LazyServiceSetup<ResolverProvider> {

    ContextHelperSetup() {
        super(ResolverProvider.class);
    }

    @Override
    public ResolverProvider create(MailApplication application) {
        return new ResolverDispatcher(application, RequestArbiter.from(application));
    }
}
