/*
 * Declares the meta-thread operations: an asynchronous load, a synchronous read of cached threads,
 * asynchronous placement of given messages into threads, and editors for one or several threads.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailbox.cmd.CommandFuture;

public interface MetaThreadManager {

    @NonNull
    CommandFuture<List<MetaThread>> getMetaThreads();

    @NonNull
    List<MetaThread> getMetaThreadsFromCache();

    @NonNull
    CommandFuture<Object> locateMetaThreads(@NonNull List<MailItem<?>> messages);

    @NonNull
    Editor<? extends Editor<?>> edit(@NonNull MetaThread metaThread);

    @NonNull
    Editor<? extends Editor<?>> edit(@NonNull List<MetaThread> metaThreads);
}
