package ru.pelraro.auth;

import android.os.Bundle;

/**
 * A request or result passed between the sign-in screens and the login activity: what it is
 * ({@link Id}), its arguments, and an object some kinds carry (a service, web view or server
 * parameters, the progress of a sign-in, an error text).
 */
public class Message {

    public enum Id {
        /** A fragment asks to sign in with the login, password and account type in the arguments. */
        AUTHENTICATE,
        /** The user picked a mail service; the data is its {@code EmailServiceResources.MailServiceResources}. */
        START_LOGIN_SCREEN,
        /** The sign-in needs the user to pick one of several accounts (the arguments list them). */
        START_PICK_ACCOUNT,
        WEB_VIEW_PARAMS,
        SERVER_PARAMS,
        LOGIN_ACCOUNT,
        OAUTH_ACCOUNT,
        REGISTRATION_ACCOUNT,
        OTHER_ACCOUNT,
        SECOND_STEP,
        DOREGISTRATION,
        /** The sign-in started; the data is the command whose progress can be observed. */
        STARTED,
        SUCCESS,
        CANCELLED,
        /** The sign-in failed with a message to show (the data, may be null). */
        ERROR,
        /** The login or password was wrong. */
        FAILURE
    }

    private final Id mId;
    private final Bundle mArguments;
    private final Object mData;

    public Message(Id id, Bundle arguments) {
        this(id, arguments, null);
    }

    public Message(Id id, Bundle arguments, Object data) {
        mId = id;
        mArguments = arguments;
        mData = data;
    }

    public Id getId() {
        return mId;
    }

    public Bundle getArguments() {
        return mArguments;
    }

    public Bundle getBundle() {
        return mArguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) mData;
    }

    public void handle(BaseMessageHandler handler) {
        dispatchTo(handler);
    }

    /**
     * Calls the handler's method for this message's kind.
     */
    public void dispatchTo(BaseMessageHandler handler) {
        switch (mId) {
            case AUTHENTICATE:
                handler.onAuthenticate(this);
                break;
            case START_LOGIN_SCREEN:
                handler.onServiceResources(this);
                break;
            case START_PICK_ACCOUNT:
                handler.onPickAccount(this);
                break;
            case WEB_VIEW_PARAMS:
                handler.onWebViewParams(this);
                break;
            case SERVER_PARAMS:
                handler.onServerParams(this);
                break;
            case LOGIN_ACCOUNT:
                handler.onLoginAccount(this);
                break;
            case OAUTH_ACCOUNT:
                handler.onOAuthAccount(this);
                break;
            case REGISTRATION_ACCOUNT:
                handler.onRegistrationAccount(this);
                break;
            case OTHER_ACCOUNT:
                handler.onOtherAccount(this);
                break;
            case SECOND_STEP:
                handler.onSecondStep(this);
                break;
            case DOREGISTRATION:
                handler.onDoregistration(this);
                break;
            case STARTED:
                handler.onStarted(this);
                break;
            case SUCCESS:
                handler.onSuccess(this);
                break;
            case CANCELLED:
                handler.onCancelled(this);
                break;
            case ERROR:
                handler.onError(this);
                break;
            case FAILURE:
                handler.onFailure(this);
                break;
        }
    }

    @Override
    public String toString() {
        return "Message{" + mId + "}";
    }
}
