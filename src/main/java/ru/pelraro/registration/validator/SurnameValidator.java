package ru.pelraro.registration.validator;

import android.content.Context;

import com.my.mail.R;

/**
 * A last name: the same rules as a first name, with its own message when it is missing.
 */
public class SurnameValidator extends NameValidator {

    private static final long serialVersionUID = -3049938427405766915L;

    public SurnameValidator(Context context) {
        super(context);
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.validation_surname_empty;
    }
}
