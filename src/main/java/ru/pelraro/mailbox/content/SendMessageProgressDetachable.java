package ru.pelraro.mailbox.content;

import ru.pelraro.MailApplication;
import ru.pelraro.SendMessageProgressRelay;
import ru.pelraro.utils.Locator;

/**
 * Passes the sending progress from the send service to the app's relay on the main thread, which
 * hands it to the screen showing it.
 */
public class SendMessageProgressDetachable extends ProgressDetachable<MailApplication, SendMessageProgressDetachableStatus> {

    private static final long serialVersionUID = -4920618473512034437L;

    public SendMessageProgressDetachable(MailApplication application) {
        super(application);
    }

    @Override
    protected void onProgressUpdate(SendMessageProgressDetachableStatus status) {
        Locator.from(getProgressTarget()).locate(SendMessageProgressRelay.class).publishProgress(status);
    }
}
