package ru.pelraro.utils;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Phone numbers as the phone fields, the account data and the mail service take them.
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * The digits of the number, with its leading '+' if it has one ("+7 (900) 123-45-67" gives
     * "+79001234567"); null stays null.
     */
    @Nullable
    public static String normalize(@Nullable String phone) {
        if (phone == null) {
            return null;
        }
        String trimmed = phone.trim();
        String digits = trimmed.replaceAll("\\D", "");
        return trimmed.startsWith("+") ? "+" + digits : digits;
    }

    @Nullable
    public static String normalizePhone(@Nullable String phone) {
        return normalize(phone);
    }

    /**
     * The number for display, grouped the way the device's country writes numbers.
     */
    @Nullable
    public static String format(@Nullable String phone) {
        String normalized = normalize(phone);
        if (normalized == null || normalized.isEmpty()) {
            return normalized;
        }
        String formatted = android.telephony.PhoneNumberUtils.formatNumber(normalized, Locale.getDefault().getCountry());
        return formatted != null ? formatted : normalized;
    }

    /**
     * Digits only, as the service's phone parameters take them.
     */
    @Nullable
    public static String toServerFormat(@Nullable String phone) {
        return phone == null ? null : phone.replaceAll("\\D", "");
    }
}
