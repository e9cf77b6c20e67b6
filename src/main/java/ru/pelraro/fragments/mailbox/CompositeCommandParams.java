package ru.pelraro.fragments.mailbox;

/**
 * The screen a mail web view client is made for (the compose screen with its quoted message);
 * the client is built by {@link CompositeCommandFactory} for it.
 */
public interface CompositeCommandParams {
}
