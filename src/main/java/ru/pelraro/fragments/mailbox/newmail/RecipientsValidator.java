package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A message is sent only to someone: at least one of "to", "cc" and "bcc" has an address.
 */
public class RecipientsValidator extends UserDataValidator<Recipients> {

    private static final long serialVersionUID = 4019563364722461809L;

    @Override
    public Result getValidationResult(Recipients recipients) {
        return recipients.getAll().isEmpty() ? new ErrorResult(R.string.newmail_no_recipients) : new OkResult();
    }
}
