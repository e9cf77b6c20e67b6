/*
 * An immutable entry whose six string fields are fixed at construction, any of which may be null.
 * Two entries are equal only when all six fields are pairwise equal, with null matching null.
 * Their hash mixes just the first three fields, and their text form shows just those three.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * A text of the app that the configuration overrides, by resource name, together with the mail
 * provider (domain, name and links) whose login screen it belongs to; the provider fields are
 * empty for texts of the app as a whole.
 */
public class StringResEntry implements Serializable {

    /**
     * The fixed id lets entries serialized earlier still deserialize; changing it makes stored
     * entries fail to read with an InvalidClassException.
     */
    private static final long serialVersionUID = 4470950167264616474L;

    private final String mKey;
    private final String mValue;
    private final String mDomainName;
    private final String mProviderName;
    private final String mPasswordRestoreUrl;
    private final String mUrl;

    /**
     * Arguments come in field order; swapping two of these same-typed strings still compiles but
     * files the texts under the wrong fields.
     */
    public StringResEntry(String key, String value, String domainName, String providerName,
                          String passwordRestoreUrl, String url) {
        mKey = key;
        mValue = value;
        mDomainName = domainName;
        mProviderName = providerName;
        mPasswordRestoreUrl = passwordRestoreUrl;
        mUrl = url;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public String getDomainName() {
        return mDomainName;
    }

    public String getProviderName() {
        return mProviderName;
    }

    public String getPasswordRestoreUrl() {
        return mPasswordRestoreUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StringResEntry that = (StringResEntry) o;
        // Every field goes through eq, so a null field equals only another null field.
        return eq(mKey, that.mKey) && eq(mValue, that.mValue) && eq(mDomainName, that.mDomainName)
                && eq(mProviderName, that.mProviderName) && eq(mPasswordRestoreUrl, that.mPasswordRestoreUrl)
                && eq(mUrl, that.mUrl);
    }

    /**
     * Null-safe equality, for example eq(null, null) is true and eq("a", null) is false without
     * calling equals on null.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Only key, value and domain feed the hash; entries that differ only in provider or links
        // collide but still compare unequal, which stays consistent with equals. For key "a" and
        // the rest null: (h("a") * 31 + 0) * 31 + 0 = 961 * h("a").
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        result = 31 * result + (mDomainName != null ? mDomainName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Provider name and both links are left out of the text.
        return "StringResEntry{key=" + mKey + ", value=" + mValue + ", domain=" + mDomainName + '}';
    }
}
