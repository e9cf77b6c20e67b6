/*
 * Receives a resolve outcome and applies it to a BundleIntentSender. Only onDone with a non-null
 * result does anything; cancellation and errors are ignored.
 */
package ru.pelraro.mailapp.resolver;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.intents.BundleIntentSender;
import ru.pelraro.mailbox.cmd.CommandFuture;

public class ResultCallback2 implements CommandFuture.CommandCallback<ResolveResult> {

    private final @NonNull BundleIntentSender target;

    public ResultCallback2(@NonNull BundleIntentSender target) {
        this.target = target;
    }

    public void deliver(ResolveResult result) {
        result.applyTo(target);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onDone(ResolveResult result) {
        // A null result, such as ResolverDispatcher returns when no resolver matches, leaves the
        // target untouched.
        if (result != null) {
            deliver(result);
        }
    }
}
