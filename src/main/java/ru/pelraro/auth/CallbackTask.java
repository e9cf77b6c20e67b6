/*
 * Runs a Command on the default executor and reports completion to a listener on the main thread.
 * The listener is held through a WeakReference, so the task does not keep it alive. clearCallback
 * drops it early, and cancel stops the running call. execute must run before cancel has any
 * effect.
 */
package ru.pelraro.auth;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "CallbackTask")
public class CallbackTask<P, R> {

    private static final Log log = Log.getLog(CallbackTask.class);

    private final Command<P, R> command;
    /**
     * Weak so that a pending command does not keep the listener, often a screen, from being
     * collected.
     */
    private WeakReference<CommandCompleteListener> callbackRef;
    private CommandFuture<R> call;

    public CallbackTask(Command<P, R> command, CommandCompleteListener callback) {
        this.command = command;
        callbackRef = new WeakReference<CommandCompleteListener>(callback);
    }

    public void execute() {
        call = command.execute(CommandExecutors.getDefaultExecutor())
                .observe(MainThreadProvider.getMainThreadExecutor(), new CommandCompleteCallback<R>() {
                    @Override
                    public void onComplete() {
                        CommandCompleteListener callback = callbackRef.get();
                        // Completion is dropped if the command was cancelled or the listener was
                        // cleared or collected.
                        if (!command.isCancelled() && callback != null) {
                            callback.onCommandComplete(command);
                        }
                    }
                });
    }

    public void clearCallback() {
        if (callbackRef != null) {
            callbackRef.clear();
        }
    }

    public void cancel() {
        // call is set only by execute, so cancelling before execute does nothing.
        if (call != null) {
            call.cancel();
        }
    }
}
