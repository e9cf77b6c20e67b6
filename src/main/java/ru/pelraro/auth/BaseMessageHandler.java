package ru.pelraro.auth;

/**
 * Receives a {@link Message} in the method of its kind ({@link Message#dispatchTo}); a handler
 * overrides the kinds it takes and ignores the rest.
 */
public abstract class BaseMessageHandler {

    public void onAuthenticate(Message message) {
    }

    public void onServiceResources(Message message) {
    }

    public void onPickAccount(Message message) {
    }

    public void onWebViewParams(Message message) {
    }

    public void onServerParams(Message message) {
    }

    public void onLoginAccount(Message message) {
    }

    public void onOAuthAccount(Message message) {
    }

    public void onRegistrationAccount(Message message) {
    }

    public void onOtherAccount(Message message) {
    }

    public void onSecondStep(Message message) {
    }

    public void onDoregistration(Message message) {
    }

    public void onStarted(Message message) {
    }

    public void onSuccess(Message message) {
    }

    public void onCancelled(Message message) {
    }

    public void onError(Message message) {
    }

    public void onFailure(Message message) {
    }
}
