package ru.pelraro.util;

import android.content.Context;

/**
 * The description of a failed command's integrity report: its result and the app's state.
 */
public final class ErrorDetails {

    private ErrorDetails() {
    }

    public static IntegrityReport.Extra fromResult(Object result) {
        return ErrorInfo.text("Result: " + result);
    }

    public static IntegrityReport.Extra fromContext(Context context) {
        return ErrorInfo.fromContext(context);
    }

    public static IntegrityReport.Extra create(IntegrityReport.Extra... parts) {
        return ErrorInfo.combine(parts);
    }
}
