package ru.pelraro;

import ru.pelraro.fragments.mailbox.WebViewClientFactory;
import ru.pelraro.fragments.mailbox.WebViewClientFactoryImpl;

/**
 * Registers the {@link WebViewClientFactory} that builds the clients of the message and compose
 * web views.
 */
class WebViewClientSetup extends ServiceSetup<WebViewClientFactory> {

    WebViewClientSetup() {
        super(WebViewClientFactory.class);
    }

    @Override
    public WebViewClientFactory create(MailApplication application) {
        return new WebViewClientFactoryImpl<>();
    }
}
