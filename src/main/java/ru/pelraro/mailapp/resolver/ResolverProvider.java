/*
 * Declares the asynchronous contract for turning a raw context string into a ResolveResult.
 */
package ru.pelraro.mailapp.resolver;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.CommandFuture;

public interface ResolverProvider {

    CommandFuture<ResolveResult> resolve(@NonNull String rawContext);

}
