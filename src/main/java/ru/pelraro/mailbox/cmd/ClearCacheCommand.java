/*
 * Deletes a given set of files on the executor named CACHE_IO and reports OK once each file has
 * been passed to the delete helper.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Set;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

public class ClearCacheCommand extends Command {

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected Object onExecute(CommandContext commandContext) {
		return deleteFiles(commandContext);
	}

	public ClearCacheCommand(Set<File> fileSet) {
		super(fileSet);
        // Until the command runs, its result is NOT_EXECUTED, so a command that never ran can be
        // told apart from one that did.
        setResult(new CommandStatus.NOT_EXECUTED<>());
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(
			CommandContext commandContext) {
		return commandContext.getSingleCommandExecutor("CACHE_IO");
	}
	
	@SuppressWarnings("unchecked")
	@Nullable
	protected CommandStatus deleteFiles(CommandContext commandContext) {
		// The params are cast to a set of files, matching the set passed to the constructor.
		for (File f : (Set<File>)getParams()) {
			FileUtils.delete(f);
		}
		// OK is returned whatever each deletion did, because the helper's outcome is not checked.
		return new CommandStatus.OK<>();
	}
}
