package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Changes to whole threads: each edit gives an editor of the threads, by id within a folder or by
 * their list representation.
 */
public interface ThreadManager {

    Editor<? extends Editor<?>> edit(String threadId, long folderId);

    Editor<? extends Editor<?>> edit(MailThreadRepresentation mailThreadRepresentation);

    Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> threads);

    Editor<? extends Editor<?>> edit(List<String> threadIds, long folderId);

    Editor<? extends Editor<?>> edit(String[] ids);
}
