/*
 * Checks recipients before sending by walking the "to", "cc" and "bcc" addresses in that order
 * through the shared email validator, returning a result that carries the rejected address, or
 * success when none fails.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.utils.address.ParsedAddress;

/**
 * Every recipient address must be a well-formed email address; the first one that is not is
 * named in the error.
 */
public class EmailAddressesValidator extends UserDataValidator<Recipients> {

    private static final long serialVersionUID = -2290741530186957371L;

    @Override
    public Result getValidationResult(Recipients recipients) {
        for (ParsedAddress address : recipients.getAll()) {
            if (!Authenticator.EMAIL_VALIDATOR.isValid(address.getEmail())) {
                return new InvalidAddressResult(address.getEmail());
            }
        }
        return new OkResult();
    }

    private static class InvalidAddressResult extends Result {

        private static final long serialVersionUID = 6418904731264209874L;

        private final String address;

        InvalidAddressResult(String address) {
            this.address = address;
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public String getErrorMessage(Context context) {
            // The stored address fills the placeholder of the invalid_email string, resolved only
            // when the error is shown.
            return context.getString(R.string.invalid_email, address);
        }
    }
}
