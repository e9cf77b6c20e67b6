package ru.pelraro.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.validator.PhoneNumberValidator;

/**
 * The field a phone number is typed into. It tells its listener whenever the number turns
 * complete or incomplete (a number of international length), and gives the number as "+" and
 * digits.
 */
public class PhoneEditor extends AppCompatEditText {

    private static final String PHONE_TEMPLATE = "+0 000 000-00-00";

    private PhoneTextLengthChanged mLengthListener;
    private boolean mValid;

    public PhoneEditor(Context context) {
        this(context, null);
    }

    public PhoneEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new LengthWatcher());
    }

    /**
     * The listener hears of the changes from now on; the number as it is now is not reported.
     */
    public void setPhoneTextLengthChangedListener(PhoneTextLengthChanged listener) {
        mLengthListener = listener;
        mValid = isComplete();
    }

    /**
     * The typed number as "+" followed by its digits.
     */
    public String getPhoneNumber() {
        return "+" + digitsOf(String.valueOf(getText()));
    }

    public static String getPhoneTemplate() {
        return PHONE_TEMPLATE;
    }

    /**
     * Hides count digits of the number, those just before its last two digits (all digits when
     * the number has fewer), with the mask character; 0 leaves the number as it is.
     */
    public static String maskPhone(String phone, int count, char mask) {
        if (phone == null) {
            return "";
        }
        char[] chars = phone.toCharArray();
        int skipped = 0;
        int masked = 0;
        for (int i = chars.length - 1; i >= 0 && masked < count; i--) {
            if (Character.isDigit(chars[i])) {
                if (skipped < 2 && digitsOf(phone).length() > count) {
                    skipped++;
                } else {
                    chars[i] = mask;
                    masked++;
                }
            }
        }
        return new String(chars);
    }

    private boolean isComplete() {
        int digits = digitsOf(String.valueOf(getText())).length();
        return digits >= PhoneNumberValidator.MIN_DIGITS && digits <= PhoneNumberValidator.MAX_DIGITS;
    }

    private static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits.append(text.charAt(i));
            }
        }
        return digits.toString();
    }

    private class LengthWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean valid = isComplete();
            if (valid != mValid) {
                mValid = valid;
                if (mLengthListener != null) {
                    mLengthListener.onPhoneValidationChanged(valid);
                }
            }
        }
    }
}
