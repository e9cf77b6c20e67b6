/*
 * Supplies one shared params object, built with null passed to BaseParams and created lazily on
 * the first getParams call; every instance equals any other and hashes by a private object's
 * identity hash.
 */
package ru.pelraro.mailbox.cmd.server;

public class EmptyServerCommandBaseParams extends BaseParams {
    private static EmptyServerCommandBaseParams sEmptyParams;
    private final Object mHashCodeCalculator = new Object();

    private EmptyServerCommandBaseParams() {
        super(null);
    }

    public static EmptyServerCommandBaseParams getParams() {
        if (sEmptyParams == null) {
            sEmptyParams = new EmptyServerCommandBaseParams();
        }
        return sEmptyParams;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores state: any EmptyServerCommandBaseParams equals any other.
        return o != null && o instanceof EmptyServerCommandBaseParams;
    }

    @Override
    public int hashCode() {
        return mHashCodeCalculator.hashCode();
    }
}
