package ru.pelraro.mailbox.cmd;

/**
 * Where access events hear about their commands: the main thread.
 */
public final class CallbackExecutor {

    private CallbackExecutor() {
    }

    public static ObserverThread get() {
        return MainThreadProvider.mainThreadExecutor();
    }
}
