/*
 * Drops every cached folder, message, thread representation, thread and filter of one account from
 * a shared DoubledObjectCache and returns null. It runs on the single executor named "DATABASE".
 * Cache notifications stay locked across all five removals and are unlocked after the last. The
 * account name is passed to the base command as its parameters and read back at execution.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RemoveAccountDataFromCacheCommand")
public class RemoveAccountDataFromCacheCommand extends Command {

	private static Log log = Log.getLog(RemoveAccountDataFromCacheCommand.class);

    @NonNull
    private final DoubledObjectCache cache;

	@Override
	@Nullable
	protected Object onExecute(CommandContext context) {
		return removeAccountData(context);
	}
	
	public RemoveAccountDataFromCacheCommand(@NonNull DoubledObjectCache cache, @NonNull String accountName) {
		// The account name becomes the command's parameters, which removeAccountData reads back
		// through getParams.
		super(accountName);
        this.cache = cache;
	}
	
	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("DATABASE");
	}

	@Nullable
	protected Void removeAccountData(CommandContext context) {
        // The parameters are cast to String, so they must hold the account name given to the
        // constructor.
        final String accountName = (String) getParams();
        // Locking first means listeners see none of the five removals until unLockNotification
        // runs.
        cache.lockNotification();
        cache.removeIf(MailBoxFolder.class, new DoubledObjectCache.CacheRemoveCondition() {
            @Override
            public boolean shouldRemove(Object o) {
                return matches((MailBoxFolder) o);
            }

            public boolean matches(MailBoxFolder mailBoxFolder) {
                return accountName.equals(mailBoxFolder.getAccountName());
            }
        });
        cache.removeIf(MailMessage.class, new DoubledObjectCache.CacheRemoveCondition() {
            @Override
            public boolean shouldRemove(Object o) {
                return matches((MailMessage) o);
            }

            public boolean matches(MailMessage mailMessage) {
                return accountName.equals(mailMessage.getAccountName());
            }
        });
        // Representations are matched through the account name of their thread rather than a field
        // of their own.
        cache.removeIf(MailThreadRepresentation.class, new DoubledObjectCache.CacheRemoveCondition() {
            @Override
            public boolean shouldRemove(Object o) {
                return matches((MailThreadRepresentation) o);
            }

            public boolean matches(MailThreadRepresentation mailThreadRepresentation) {
                return accountName.equals(mailThreadRepresentation.getMailThread().getAccountName());
            }
        });

        cache.removeIf(MailThread.class, new DoubledObjectCache.CacheRemoveCondition() {
            @Override
            public boolean shouldRemove(Object o) {
                return matches((MailThread) o);
            }

            public boolean matches(MailThread mailThread) {
                return accountName.equals(mailThread.getAccountName());
            }
        });

        cache.removeIf(Filter.class, new DoubledObjectCache.CacheRemoveCondition() {
            @Override
            public boolean shouldRemove(Object o) {
                return matches((Filter) o);
            }

            public boolean matches(Filter filter) {
                return accountName.equals(filter.getAccountName());
            }
        });
        cache.unLockNotification();
		return null;
	}
}
