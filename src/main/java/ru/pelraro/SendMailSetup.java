package ru.pelraro;

/**
 * Registers the {@link SendMessageProgressRelay} that carries the sending progress from the send
 * service to the screen showing it.
 */
class SendMailSetup extends ServiceSetup<SendMessageProgressRelay> {

    SendMailSetup() {
        super(SendMessageProgressRelay.class);
    }

    @Override
    public SendMessageProgressRelay create(MailApplication application) {
        return new SendMessageProgressRelay();
    }
}
