package ru.pelraro.utils.address;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.utils.StringCodec;

/**
 * One mail address (display name and email) from a header such as From or To; when the header
 * held more addresses, the others come along, so the whole header can be shown.
 */
public class ParsedAddress {

    @Nullable
    private final String mName;
    @Nullable
    private final String mEmail;
    private final List<ParsedAddress> mOthers;

    /**
     * @param others the header's further addresses, or null when there are none
     */
    public ParsedAddress(@Nullable String name, @Nullable String email, @Nullable List<ParsedAddress> others) {
        mName = name;
        mEmail = email;
        mOthers = others == null ? Collections.<ParsedAddress>emptyList() : others;
    }

    /**
     * The display name, or "" when the address has none.
     */
    public String getName() {
        return mName == null ? "" : mName;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    /**
     * The emails of this address and of the header's further addresses, in header order.
     */
    public List<String> getEmails() {
        List<String> emails = new ArrayList<>();
        emails.add(mEmail);
        for (ParsedAddress other : mOthers) {
            emails.add(other.getEmail());
        }
        return emails;
    }

    /**
     * The header in short form for a list line: each address by its name, or by its email when
     * it has no name, joined by ", ".
     */
    public String getAddrsConcise(Context context) {
        List<String> parts = new ArrayList<>();
        parts.add(getConcise());
        for (ParsedAddress other : mOthers) {
            parts.add(other.getConcise());
        }
        return TextUtils.join(", ", parts);
    }

    private String getConcise() {
        return TextUtils.isEmpty(mName) ? (mEmail == null ? "" : mEmail) : mName;
    }

    /**
     * The address as a header writes it, {@code "Name" <email>} or the bare email;
     * {@link AddressParser#parse} reads it back.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(mName)) {
            return mEmail == null ? "" : mEmail;
        }
        return "\"" + StringCodec.escape(mName) + "\" <" + (mEmail == null ? "" : mEmail) + ">";
    }
}
