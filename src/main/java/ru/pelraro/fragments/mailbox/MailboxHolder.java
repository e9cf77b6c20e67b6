package ru.pelraro.fragments.mailbox;

/**
 * The host of the phone settings screens, told where each step of changing the account's phone
 * ended so it can show the next one.
 */
public interface MailboxHolder {

    /**
     * The code sent to the current phone was asked for: it has the given length and may be asked
     * again after the given seconds.
     */
    void onPhoneCheckRequested(String regToken, int codeLength, int waitSeconds);

    /**
     * The current phone was confirmed; the token proves it for the change.
     */
    void onOldPhoneConfirmed(String token);

    /**
     * A code was sent to the new phone.
     */
    void onPhoneCodeRequested(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone);

    void onNewPhoneConfirmed(String phone);

    /**
     * Too many wrong codes: the change starts over.
     */
    void onAttemptsExceeded();
}
