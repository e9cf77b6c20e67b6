package ru.pelraro.utils;

import javax.annotation.Nullable;

/**
 * The account's phone number as stored in the account data and as shown.
 */
public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    @Nullable
    public static String toDisplayPhone(@Nullable String storedPhone) {
        return PhoneUtils.format(storedPhone);
    }

    @Nullable
    public static String toStoredPhone(@Nullable String phone) {
        return PhoneUtils.normalize(phone);
    }
}
