package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.widget.PhoneEditor;

/**
 * The phone field of the account screens: the registration phone field under the names those
 * screens use.
 */
public class RegPhoneEditor extends PhoneEditor {

    public RegPhoneEditor(Context context) {
        super(context);
    }

    public RegPhoneEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoneTextLengthListener(PhoneTextLengthChanged listener) {
        setPhoneTextLengthChangedListener(listener);
    }

    public String getPhone() {
        return getPhoneNumber();
    }
}
