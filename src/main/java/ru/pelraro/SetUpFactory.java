package ru.pelraro;

/**
 * Supplies the application's set-up steps in the order they run.
 */
public class SetUpFactory {

    public Iterable<MailApplication.SetUpStep> createSetUpSteps() {
        return new InitializerRegistry().getInitializers();
    }
}
