package ru.pelraro.mailbox.content.contact;

import java.io.Serializable;

/**
 * A phone number of an address book contact, with its kind as ContactsContract numbers it
 * (ContactsContract.CommonDataKinds.Phone.TYPE_*).
 */
public class Phone implements Serializable {

    private static final long serialVersionUID = -6017216405569931766L;

    private final String mPhoneNumber;
    private final int mType;

    public Phone(String phoneNumber, int type) {
        mPhoneNumber = phoneNumber;
        mType = type;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public int getType() {
        return mType;
    }

    /**
     * The number with only its digits and a leading plus kept, for comparing numbers written in
     * different ways.
     */
    public String getNormalizedPhone() {
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < mPhoneNumber.length(); i++) {
            char c = mPhoneNumber.charAt(i);
            if (Character.isDigit(c) || (c == '+' && normalized.length() == 0)) {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }
}
