/*
 * Trims the value, then checks emptiness, length and characters in that order, returning the first
 * failure; subclasses change only the empty message.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * A first name: required, at most R.integer.user_name_max_length characters, letters with
 * spaces, apostrophes and hyphens between them.
 */
public class NameValidator extends UserDataValidator<String> {

    private static final long serialVersionUID = 5510466437392962547L;

    private final int mMaxLength;

    public NameValidator(Context context) {
        mMaxLength = context.getResources().getInteger(R.integer.user_name_max_length);
    }

    @Override
    public Result getValidationResult(String value) {
        // Null counts as empty, and surrounding spaces neither count toward the length nor fail
        // the character check.
        String name = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(name)) {
            return new ErrorResult(getEmptyMessage());
        }
        if (name.length() > mMaxLength) {
            return new ErrorResult(R.string.validation_name_too_long);
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetter accepts letters of any script, so "Anne-Marie" and "O'Neil" pass
            // while "R2" fails on the digit.
            if (!Character.isLetter(c) && c != ' ' && c != '-' && c != '\'') {
                return new ErrorResult(R.string.validation_name_invalid_chars);
            }
        }
        return new OkResult();
    }

    /**
     * SurnameValidator overrides this for its own missing-name message.
     */
    protected int getEmptyMessage() {
        return R.string.validation_name_empty;
    }
}
