package ru.pelraro.mailbox.arbiter;

import android.content.Context;

/**
 * Where code that holds only a Context gets the application's RequestArbiter.
 */
public final class ArbiterProvider {

    private ArbiterProvider() {
    }

    public static RequestArbiter from(Context context) {
        return RequestArbiter.from(context);
    }
}
