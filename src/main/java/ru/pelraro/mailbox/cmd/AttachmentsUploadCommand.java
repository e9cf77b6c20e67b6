package ru.pelraro.mailbox.cmd;

/**
 * Common base of the database, network and IMAP commands: commands reported to analytics that
 * can tell whether their work already took effect.
 */
public abstract class AttachmentsUploadCommand<P, R> extends LoggableCommand<P, R> {

    public AttachmentsUploadCommand(P params) {
        super(params);
    }

    /**
     * Whether the work took effect (e.g. the server got the request) even if the command did not
     * end OK. False unless a subclass knows better.
     */
    public boolean isAlreadyDone() {
        return false;
    }
}
