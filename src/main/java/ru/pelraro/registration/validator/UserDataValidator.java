/*
 * Validators return a Result instead of throwing, and callers test isError before asking for text.
 * A failed result holds only a string resource id, so it is Serializable along with its validator
 * and needs a Context only when the message is shown.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.support.annotation.StringRes;

import java.io.Serializable;

/**
 * Checks one value the user entered; the result either passes or carries the message to show.
 */
public abstract class UserDataValidator<T> implements Serializable {

    private static final long serialVersionUID = -4702345567324139461L;

    public abstract Result getValidationResult(T value);

    /**
     * The outcome of a check.
     */
    public abstract static class Result implements Serializable {

        private static final long serialVersionUID = 2216209125131187040L;

        public abstract boolean isError();

        public abstract String getErrorMessage(Context context);
    }

    public static class OkResult extends Result {

        private static final long serialVersionUID = -1848385911962520713L;

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public String getErrorMessage(Context context) {
            // A passing result has no message, so getErrorMessage is meant to be read only after
            // isError.
            return null;
        }
    }

    public static class ErrorResult extends Result {

        private static final long serialVersionUID = 7364553521052376455L;

        private final int mMessageId;

        public ErrorResult(@StringRes int messageId) {
            mMessageId = messageId;
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public String getErrorMessage(Context context) {
            // Resolves the id with the given Context at call time, so the text follows that
            // Context's current resources.
            return context.getString(mMessageId);
        }
    }
}
