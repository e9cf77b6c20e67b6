/*
 * Resolves a raw context string to a ResolveResult by trying a fixed chain of resolvers inside a
 * command. resolve wraps the string in a ResolveCommand and runs it through the CommandContext,
 * which executes it on the single-command executor named "IPC" and hands back a CommandFuture. The
 * resolvers are built once in the constructor and shared read-only by every command.
 */
package ru.pelraro.mailapp.resolver;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailapp.contextual.AccountResolver;
import ru.pelraro.mailapp.contextual.CalendarResolver;
import ru.pelraro.mailapp.contextual.ContactResolver;
import ru.pelraro.mailapp.contextual.ContextAware;
import ru.pelraro.mailapp.contextual.FileResolver;
import ru.pelraro.mailapp.contextual.UrlResolver;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandFuture;

public class ResolverDispatcher implements ResolverProvider {

    private final @NonNull List<ContextAware> resolvers;
    private final @NonNull CommandContext commandRunner;

    public ResolverDispatcher(@NonNull Context context, @NonNull CommandContext runner) {
        this.commandRunner = runner;
        this.resolvers = createResolvers(context);
    }

    /**
     * The order sets priority, because findResult stops at the first match: a string that both the
     * URL and contact resolvers accept resolves as a URL. The list is wrapped as unmodifiable so
     * commands can't change it.
     */
    private List<ContextAware> createResolvers(@NonNull Context context) {
        List<ContextAware> resolvers = new ArrayList<>();
        resolvers.add(new UrlResolver(context));
        resolvers.add(new CalendarResolver(context));
        resolvers.add(new AccountResolver(context));
        resolvers.add(new FileResolver(context));
        resolvers.add(new ContactResolver(context));
        return Collections.unmodifiableList(resolvers);
    }

    @Override
    public CommandFuture<ResolveResult> resolve(@NonNull String rawContext) {
        ResolveCommand resolveCommand = new ResolveCommand(rawContext);
        return resolveCommand.execute(commandRunner);
    }

    private class ResolveCommand extends Command<String, ResolveResult> {

        public ResolveCommand(@NonNull String rawContext) {
            super(rawContext);
        }

        @Nullable
        @Override
        protected ResolveResult onExecute(CommandContext commandContext) {
            return findResult(commandContext);
        }

        @Override
        protected @NonNull CommandExecutor selectCodeExecutor(CommandContext runner) {
            return runner.getSingleCommandExecutor("IPC");
        }

        // the first resolver that recognizes the input wins
        @Nullable
        protected ResolveResult findResult(CommandContext commandContext) {
            // Stays null when no resolver recognizes the input, and the future then completes with
            // a null result.
            ResolveResult result = null;
            for (ContextAware contextAware : resolvers) {
                result = contextAware.resolve(getParams());
                if (result != null) {
                    break;
                }
            }
            return result;
        }
    }
}
