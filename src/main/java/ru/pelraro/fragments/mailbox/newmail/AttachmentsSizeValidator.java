package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * The attachments sent with a message (new and forwarded together) may take at most 25 MB, the
 * same budget the cloud upload split uses.
 */
public class AttachmentsSizeValidator extends UserDataValidator<Long> {

    private static final long serialVersionUID = -7443172043716790521L;

    static final long MAX_SIZE = 26214400L;

    @Override
    public Result getValidationResult(Long size) {
        return size > MAX_SIZE ? new ErrorResult(R.string.attachments_too_big) : new OkResult();
    }
}
