/*
 * Decides for a given context whether a plate may be shown, and also receives events.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.presentation.EventsAcceptor;

public interface ShowRule extends EventsAcceptor {

    boolean canBeShown(Context context);
}
