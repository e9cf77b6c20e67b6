package ru.pelraro.mailbox.content.cache;

import java.util.Locale;

/**
 * One condition of a {@link Query}: a field and the value it is to have, or the range, bounds
 * included, it is to lie in.
 */
public final class IndexField<F, V> {

    private final F mField;
    private final V mValue;
    private final V mUpperValue;

    private IndexField(F field, V value, V upperValue) {
        mField = field;
        mValue = value;
        mUpperValue = upperValue;
    }

    public static <F, V> IndexField<F, V> of(F field, V value) {
        return new IndexField<F, V>(field, value, null);
    }

    public static <F, V extends Comparable<? super V>> IndexField<F, V> between(F field, V lower, V upper) {
        return new IndexField<F, V>(field, lower, upper);
    }

    public F getField() {
        return mField;
    }

    public V getValue() {
        return mValue;
    }

    /**
     * @param actual the item's value of the field
     * @param text   whether the field holds text, which matches when it contains the value
     */
    @SuppressWarnings("unchecked")
    public boolean matches(Object actual, boolean text) {
        if (actual == null || mValue == null) {
            return actual == mValue;
        }
        if (mUpperValue != null) {
            Comparable<Object> value = (Comparable<Object>) actual;
            return value.compareTo(mValue) >= 0 && value.compareTo(mUpperValue) <= 0;
        }
        if (text) {
            return actual.toString().toLowerCase(Locale.ROOT).contains(mValue.toString().toLowerCase(Locale.ROOT));
        }
        if (actual instanceof Number && mValue instanceof Number) {
            return ((Number) actual).longValue() == ((Number) mValue).longValue();
        }
        return actual.equals(mValue);
    }

    @Override
    public String toString() {
        return mField + (mUpperValue == null ? "=" + mValue : " in [" + mValue + ", " + mUpperValue + "]");
    }
}
