/*
 * Trims the value, rejects any character other than digits and the allowed separators, and only
 * then checks the digit count.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * A phone number in international form: 10 to 15 digits (E.164), a leading "+" and spaces,
 * dashes and brackets between them allowed.
 */
public class PhoneNumberValidator extends UserDataValidator<String> {

    private static final long serialVersionUID = 1709553418447400313L;

    public static final int MIN_DIGITS = 10;
    public static final int MAX_DIGITS = 15;

    public PhoneNumberValidator(Context context) {
    }

    @Override
    public Result getValidationResult(String value) {
        // Null, empty and all-blank values get the empty message rather than the invalid one.
        if (TextUtils.isEmpty(value) || value.trim().isEmpty()) {
            return new ErrorResult(R.string.validation_phone_empty);
        }
        String phone = value.trim();
        int digits = 0;
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if (!(c == '+' && i == 0) && c != ' ' && c != '-' && c != '(' && c != ')') {
                return new ErrorResult(R.string.validation_phone_invalid);
            }
        }
        // Separators are not counted: "+7 (912) 345-67-89" has 11 digits and passes, while
        // "123-456-789" has 9 and fails.
        return digits >= MIN_DIGITS && digits <= MAX_DIGITS ? new OkResult()
                : new ErrorResult(R.string.validation_phone_invalid);
    }
}
