/*
 * Immutable name/value pair that compares and hashes by both fields, treats two nulls as equal,
 * and prints as key=value.
 */
package ru.pelraro.mailbox.content;

/**
 * A name and its value, such as one line of the device's system properties.
 */
public class KeyValuePair {

    private final String mKey;
    private final String mValue;

    public KeyValuePair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyValuePair that = (KeyValuePair) o;
        // Both key and value must match. A pair with a null value equals only a pair with the same
        // key and a null value.
        return (mKey != null ? mKey.equals(that.mKey) : that.mKey == null)
                && (mValue != null ? mValue.equals(that.mValue) : that.mValue == null);
    }

    @Override
    public int hashCode() {
        return 31 * (mKey != null ? mKey.hashCode() : 0) + (mValue != null ? mValue.hashCode() : 0);
    }

    @Override
    public String toString() {
        // A null part prints as the word null; for example, a missing value gives "name=null".
        return mKey + "=" + mValue;
    }
}
