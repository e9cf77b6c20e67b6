/*
 * Base for objects that turn one network response into a CommandStatus. It holds the response and
 * the delegate, both set once in the constructor, and subclasses call the delegate's callbacks
 * from process().
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class NetworkResponseProcessor {
    private final NetworkCommand.Response mResponse;
    private final NetworkCommand.ResponseDelegate mDelegate;

    public NetworkResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    protected NetworkCommand.Response getResponse() {
        return mResponse;
    }

    protected NetworkCommand.ResponseDelegate getDelegate() {
        return mDelegate;
    }

    public abstract CommandStatus<?> process();
}
