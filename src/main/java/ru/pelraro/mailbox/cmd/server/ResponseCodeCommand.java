/*
 * Sends a network response to the delegate's success or error handler by its HTTP status.
 */
package ru.pelraro.mailbox.cmd.server;

public class ResponseCodeCommand extends NetworkResponseProcessor {

    public ResponseCodeCommand(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        // Only exactly 200 counts as success; any other code, including 201 or 204, goes to
        // onError.
        return getResponse().getStatusCode() != 200 ? getDelegate().onError(getResponse()) : getDelegate().onResponseOk(getResponse());
    }

}
