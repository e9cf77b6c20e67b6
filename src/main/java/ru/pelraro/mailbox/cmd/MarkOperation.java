/*
 * Describes four mark operations: unread and read, flag and unflag. Each bundles a logger name, a
 * "set" or "unset" method string, a bit index (0 for the read pair, 1 for the flag pair), an
 * EntityMarker and a factory. The EntityMarker reads and writes the matching field on a
 * FolderValidator. The factory builds the database command for the thread-level update. setValue
 * writes only when the entity's current value differs from the target, and reports whether it
 * changed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.database.MarkFlagThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkReadThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkUnFlagThreadsDbCmd;
import ru.pelraro.mailbox.content.MailboxContext;

public enum MarkOperation {
    /**
     * Target is unread = true; a change is needed only for entities currently read.
     */
    UNREAD_SET("Unread", "set", 0, new ReadMarker() {
        @Override
        protected boolean getOperationResult() {
            return true;
        }
    }, new SetReadThreadsFactory()),
    /**
     * Target is unread = false, which marks the entity read.
     */
    UNREAD_UNSET("Read", "unset", 0, new ReadMarker() {
        @Override
        protected boolean getOperationResult() {
            return false;
        }
    }, new UnsetReadThreadsFactory()),
    /**
     * Target is flagged = true; FLAG_UNSET below targets false.
     */
    FLAG_SET("Flag", "set", 1, new FlagMarker() {
        @Override
        protected boolean getOperationResult() {
            return true;
        }
    }, new FlagThreadsFactory()),
    FLAG_UNSET("Unflag", "unset", 1, new FlagMarker() {
        @Override
        protected boolean getOperationResult() {
            return false;
        }
    }, new UnflagThreadsFactory());

    private final String mNameForLogger;
    private final String method;
    /**
     * 0 for both read operations and 1 for both flag operations.
     */
    private final int bitIndex;
    private final EntityMarker mEntityMarker;
    /**
     * Not final, but only assigned in the constructor.
     */
    private ThreadsCommandFactory markThreadsLazyCommand;

    MarkOperation(String name, String method, int bitIndex, EntityMarker entityMarker,
                  ThreadsCommandFactory markThreadsLazyCommand) {
        this.mNameForLogger = name;
        this.method = method;
        this.bitIndex = bitIndex;
        this.mEntityMarker = entityMarker;
        this.markThreadsLazyCommand = markThreadsLazyCommand;
    }

    @Keep
    public String getNameForLogger() {
        return mNameForLogger;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns true only when the entity was actually modified; false means it already held the
     * target value.
     */
    public boolean setValue(FolderValidator entity) {
        return mEntityMarker.setValue(entity);
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public boolean needChangeValue(FolderValidator entity) {
        return mEntityMarker.needChangeValue(entity);
    }

    public String getMarkableFieldName(FolderValidator entity) {
        return mEntityMarker.getMarkableFieldName(entity);
    }

    public boolean getOperationResult() {
        return mEntityMarker.getOperationResult();
    }

    /**
     * Delegates to the per-constant factory; mailboxContext is used only by the unflag factory.
     */
    public MarkThreadsDbCmd getThreadRepresentationMarkCommand(Context context, MarkThreadsDbCmd.MarkThreadsParams params,
                                                               MailboxContext mailboxContext) {
        return markThreadsLazyCommand.createThreadsCommand(context, mailboxContext, params);
    }

    public interface ThreadsCommandFactory {
        MarkThreadsDbCmd createThreadsCommand(Context context, MailboxContext mailboxContext,
                                              MarkThreadsDbCmd.MarkThreadsParams params);
    }

    private static class SetReadThreadsFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createThreadsCommand(Context context, MailboxContext mailboxContext,
                                                     MarkThreadsDbCmd.MarkThreadsParams params) {
            // Builds the same command as UnsetReadThreadsFactory with the same arguments; any set
            // or unset distinction must travel in params.
            return new MarkReadThreadsDbCmd(context, params);
        }
    }

    private static class UnsetReadThreadsFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createThreadsCommand(Context context, MailboxContext mailboxContext,
                                                     MarkThreadsDbCmd.MarkThreadsParams params) {
            return new MarkReadThreadsDbCmd(context, params);
        }
    }

    private static class UnflagThreadsFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createThreadsCommand(Context context, MailboxContext mailboxContext,
                                                     MarkThreadsDbCmd.MarkThreadsParams params) {
            // Only this factory passes the mailbox context to its command.
            return new MarkUnFlagThreadsDbCmd(context, params, mailboxContext);
        }
    }

    private static class FlagThreadsFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createThreadsCommand(Context context, MailboxContext mailboxContext,
                                                     MarkThreadsDbCmd.MarkThreadsParams params) {
            return new MarkFlagThreadsDbCmd(context, params);
        }
    }

    /**
     * Binds the marker to the unread field; getOperationResult is left to each enum constant.
     */
    private static abstract class ReadMarker extends EntityMarker {
        @Override
        protected String getMarkableFieldName(FolderValidator markableEntity) {
            return markableEntity.getReadMarkableFieldName();
        }

        @Override
        protected void setValueInternal(FolderValidator markableEntity) {
            markableEntity.setUnread(getOperationResult());
        }

        @Override
        protected boolean needChangeValue(FolderValidator markableEntity) {
            // XOR against the target value. Example for UNREAD_SET (target true): an entity with
            // isUnread false gives false ^ true = true, so a change is needed; an already-unread
            // entity gives true ^ true = false.
            return markableEntity.isUnread() ^ getOperationResult();
        }
    }

    private static abstract class FlagMarker extends EntityMarker {
        @Override
        protected void setValueInternal(FolderValidator markableEntity) {
            markableEntity.setFlagged(getOperationResult());
        }

        @Override
        protected String getMarkableFieldName(FolderValidator markableEntity) {
            return markableEntity.getFlagMarkableFieldName();
        }

        @Override
        protected boolean needChangeValue(FolderValidator markableEntity) {
            // Same XOR rule applied to the flagged state.
            return markableEntity.isFlagged() ^ getOperationResult();
        }
    }

    private static abstract class EntityMarker implements Serializable {

        /**
         * Checks before writing, so calling it twice on the same entity changes it once and the
         * second call returns false.
         */
        public boolean setValue(FolderValidator markableEntity) {
            final boolean needChangeValue = needChangeValue(markableEntity);
            if (needChangeValue) {
                setValueInternal(markableEntity);
            }
            return needChangeValue;
        }

        protected abstract void setValueInternal(FolderValidator markableEntity);

        protected abstract String getMarkableFieldName(FolderValidator markableEntity);

        protected abstract boolean needChangeValue(FolderValidator markableEntity);

        protected abstract boolean getOperationResult();
    }
}
