package ru.pelraro.fragments.mailbox;

import android.support.annotation.Keep;

import ru.pelraro.fragments.mailbox.newmail.ControlCenter;

@Keep
public class WebViewClientFactoryImpl<T extends WebViewHost> extends WebViewClientFactory<T> {

    @Override
    public CompositeCommand<T> get(T valTarget, ControlCenter valControlCenter, CompositeCommand.Callback source) {
        return new CompositeCommand<>(valTarget, valControlCenter, source);
    }
}
