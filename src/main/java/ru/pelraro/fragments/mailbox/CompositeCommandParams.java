package ru.pelraro.fragments.mailbox;

/**
 * The screen a mail web view client is made for (the compose screen with its quoted message);
 * the client is built by {@link CompositeCommandFactory} for it.
 */
public interface CompositeCommandParams {

    /**
     * Whether the screen shows a page of its own in the web view (the compose screen does not).
     */
    boolean hasWebContent();
}
