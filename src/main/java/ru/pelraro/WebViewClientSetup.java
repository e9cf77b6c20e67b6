package ru.pelraro;

import ru.pelraro.fragments.mailbox.CompositeCommandFactory;
import ru.pelraro.fragments.mailbox.WebViewClientFactoryImpl;

/**
 * Registers the {@link CompositeCommandFactory} that builds the clients of the message and compose
 * web views.
 */
class WebViewClientSetup extends ServiceSetup<CompositeCommandFactory> {

    WebViewClientSetup() {
        super(CompositeCommandFactory.class);
    }

    @Override
    public CompositeCommandFactory create(MailApplication application) {
        return new WebViewClientFactoryImpl<>();
    }
}
