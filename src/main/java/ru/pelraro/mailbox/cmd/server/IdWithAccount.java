package ru.pelraro.mailbox.cmd.server;

/**
 * An entity's id together with the account it belongs to, as the screens name it; the same
 * params as {@link AccountIdParams}.
 */
public class IdWithAccount<T> extends AccountIdParams<T> {

    public IdWithAccount(T id, String account) {
        super(id, account);
    }
}
