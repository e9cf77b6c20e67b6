package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A feedback message is sent only when the user wrote something above the prefilled device
 * details.
 */
public class FeedbackBodyValidator extends UserDataValidator<String> {

    private static final long serialVersionUID = -5112837460175209134L;

    private final String defaultBody;

    public FeedbackBodyValidator(String defaultBody) {
        this.defaultBody = defaultBody;
    }

    @Override
    public Result getValidationResult(String body) {
        boolean written = !TextUtils.isEmpty(body) && !body.trim().equals(defaultBody == null ? "" : defaultBody.trim());
        return written ? new OkResult() : new ErrorResult(R.string.feedback_empty_body);
    }
}
