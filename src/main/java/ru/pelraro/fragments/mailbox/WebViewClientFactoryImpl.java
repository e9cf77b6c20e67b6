/*
 * Builds a new CompositeCommand from the given params, listener and callback on each get call;
 * @Keep retains the class under code shrinking.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Keep;

import ru.pelraro.fragments.mailbox.newmail.NewMailListener;

@Keep
public class WebViewClientFactoryImpl<T extends CompositeCommandParams> extends CompositeCommandFactory<T> {

    @Override
    public CompositeCommand<T> get(T valTarget, NewMailListener valControlCenter, CompositeCommand.Callback source) {
        return new CompositeCommand<>(valTarget, valControlCenter, source);
    }
}
