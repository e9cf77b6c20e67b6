/*
 * Abstract factory for CompositeCommand objects: from() looks the registered instance up through
 * the context's Locator, and get() builds a command from its parameters, a new-mail listener and a
 * callback.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import ru.pelraro.fragments.mailbox.newmail.NewMailListener;
import ru.pelraro.utils.Locator;

public abstract class CompositeCommandFactory<T extends CompositeCommandParams> {

    /**
     * The factory comes back as a raw type, so the caller's parameter type is not checked against
     * what the located instance expects.
     */
    public static CompositeCommandFactory from(Context context) {
        return Locator.from(context).locate(CompositeCommandFactory.class);
    }

    public abstract CompositeCommand<T> get(T initParams, NewMailListener newMailListener, CompositeCommand.Callback callback);

}
