package ru.pelraro.fragments.mailbox;

/**
 * The screen that changes the account's phone step by step; it is the {@link MailboxHolder} of
 * its fragments, each step leading to the screen named here.
 */
public interface ChangePhoneListener extends MailboxHolder {

    void showChangePhone();

    void showPhoneConfirm(String regToken, int codeLength, int waitSeconds);

    void showOldNumberConfirmed(String regTokenCheck);

    void showNewNumberConfirm(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone);

    void onPhoneChanged(String phone);

    @Override
    default void onPhoneCheckRequested(String regToken, int codeLength, int waitSeconds) {
        showPhoneConfirm(regToken, codeLength, waitSeconds);
    }

    @Override
    default void onOldPhoneConfirmed(String token) {
        showOldNumberConfirmed(token);
    }

    @Override
    default void onPhoneCodeRequested(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone) {
        showNewNumberConfirm(regTokenCheck, regToken, codeLength, waitSeconds, phone);
    }

    @Override
    default void onNewPhoneConfirmed(String phone) {
        onPhoneChanged(phone);
    }

    @Override
    default void onAttemptsExceeded() {
        showChangePhone();
    }
}
