/*
 * Works out where meta threads should be inserted among a list of mail items and pairs this with a
 * folder count. The constructor takes the meta-thread future and queues one database count
 * command: representations when current threads are enabled, messages otherwise. When the count
 * arrives, the meta threads are awaited and each gets an index in the merged list. The result is
 * an OK MetaThreadsPosition, or an ERROR carrying the response's error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.GetMessagesSizeInFolderDbCmd;
import ru.pelraro.mailbox.cmd.database.GetRepresentationsSizeInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadsPosition;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MetaThreadPositionCommand extends CompositeCommand {

    /**
     * Obtained in the constructor and awaited only in buildPosition.
     */
    private final CommandFuture<List<MetaThread>> metaThreadsFuture;
    private final List<MailItem<?>> items;

    public MetaThreadPositionCommand(@NonNull Context context, String login, long folderId, List<MailItem<?>> items) {
        metaThreadsFuture = CommonDataManager.from(context).getMetaThreadManager().getMetaThreads();
        this.items = items;
        if (ThreadPreferenceActivity.isCurrentThreadsEnabled(context)) {
            addCommand(new GetRepresentationsSizeInFolderDbCmd(context, new GetRepresentationsSizeInFolderDbCmd.FolderParams(login, folderId)));
        } else {
            addCommand(new GetMessagesSizeInFolderDbCmd(context, new GetMessagesSizeInFolderDbCmd.FolderParams(login, folderId)));
        }
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> cmd, CommandContext executor) {
        R result = super.onExecuteCommand(cmd, executor);
        if (cmd instanceof GetMessagesSizeInFolderDbCmd || cmd instanceof GetRepresentationsSizeInFolderDbCmd) {
            // Results that are not a CommonResponse leave this command's result unset.
            if (result instanceof AsyncDbHandler.CommonResponse) {
                AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse<?, Integer>) result;
                if (!response.isFailed()) {
                    MetaThreadsPosition position = buildPosition((Integer) response.getCount());
                    setResult(new CommandStatus.OK<>(position));
                } else {
                    setResult(new CommandStatus.ERROR<MetaThreadsPosition>(response.getError()));
                }
            }
        }
        return result;
    }

    @Override
    protected void onDone() {
        super.onDone();
    }

    /**
     * Walks items and meta threads together without going back. Each thread takes the index of the
     * first remaining item whose id is not greater than the thread's last message id, shifted by
     * the threads already placed. For item ids 9, 7, 4 and thread last ids 8, 5, 1: thread 8 lands
     * at 0+1=1, thread 5 at 1+2=3, and thread 1 finds no item and goes to the tail at 3+2=5.
     */
    private MetaThreadsPosition buildPosition(int messagesCount) {
        List<MetaThread> metaThreads = loadMetaThreads();
        List<Integer> positions = new ArrayList<>(metaThreads.size());
        int itemIndex = 0;
        for (MetaThread metaThread : metaThreads) {
            for (; itemIndex < items.size(); itemIndex++) {
                MailItem<?> item = items.get(itemIndex);
                if (item.getMailMessageId().compareTo(metaThread.getLastMessageId()) <= 0) {
                    positions.add(positions.size() + itemIndex);
                    // Breaking without advancing itemIndex lets the next thread be placed before
                    // the same item.
                    break;
                }
            }
        }
        // Once one thread finds no item, itemIndex sits at the end, so that thread and every later
        // one are appended after all items and placed threads.
        int metaThreadTail = metaThreads.size() - positions.size();
        int tailOffset = items.size() + positions.size();
        for (int i = 0; i < metaThreadTail; i++) {
            positions.add(tailOffset + i);
        }
        return new MetaThreadsPosition(metaThreads, positions, messagesCount);
    }

    private List<MetaThread> loadMetaThreads() {
        try {
            // Blocks until the meta threads are ready; any failure yields an empty list and so no
            // positions.
            return metaThreadsFuture.get();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
