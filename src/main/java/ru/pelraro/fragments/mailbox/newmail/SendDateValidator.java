package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A scheduled message must be sent later than now: the send time (millis) must lie in the
 * future.
 */
public class SendDateValidator extends UserDataValidator<Long> {

    private static final long serialVersionUID = 2359120843014876512L;

    /**
     * The compose screen builds the check with its context; the error text is resolved only when
     * it is shown.
     */
    public SendDateValidator(Context context) {
    }

    @Override
    public Result getValidationResult(Long sendDate) {
        return sendDate > System.currentTimeMillis() ? new OkResult() : new ErrorResult(R.string.newmail_send_date_passed);
    }
}
