package ru.pelraro.sync;

import java.util.Collections;
import java.util.List;

/**
 * One address-book contact of the mail account as it is written to the phone's contacts: names,
 * nickname, email, avatar link and phones, under the source id that ties the phone's raw
 * contact to it.
 */
public class ContactRecord {

    /**
     * A phone number with its ContactsContract phone type.
     */
    public static class PhoneRecord {

        private final String number;
        private final int type;

        public PhoneRecord(String number, int type) {
            this.number = number;
            this.type = type;
        }

        public String getNumber() {
            return number;
        }

        public int getType() {
            return type;
        }
    }

    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String nickname;
    private final String email;
    private final String avatarUrl;
    private final long sourceId;
    private final List<PhoneRecord> phones;

    private ContactRecord(String displayName, String firstName, String lastName, String nickname, String email, String avatarUrl,
                          long sourceId, List<PhoneRecord> phones) {
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.sourceId = sourceId;
        this.phones = Collections.unmodifiableList(phones);
    }

    /**
     * A null display name lets the contacts provider build it from the first and last names.
     */
    public static ContactRecord create(String displayName, String firstName, String lastName, String nickname, String email,
                                       String avatarUrl, long sourceId, List<PhoneRecord> phones) {
        return new ContactRecord(displayName, firstName, lastName, nickname, email, avatarUrl, sourceId, phones);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getSourceId() {
        return sourceId;
    }

    public List<PhoneRecord> getPhones() {
        return phones;
    }
}
