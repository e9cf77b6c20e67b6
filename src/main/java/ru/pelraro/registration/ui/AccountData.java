package ru.pelraro.registration.ui;

import java.io.Serializable;
import java.util.Calendar;

/**
 * What the user filled in for a new mailbox: name, birthday, sex, the wanted login on a domain,
 * password and the confirmed phone; once signed up, the session its sign-up opened.
 */
public class AccountData implements Serializable {

    private static final long serialVersionUID = 3254960154700383617L;

    private String mFirstName;
    private String mLastName;
    private Calendar mBirthday;
    private Sex mSex;
    private String mLogin;
    private String mRegistrationDomain;
    private String mPassword;
    private String mPhone;
    private String mSessionToken;

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public Calendar getBirthday() {
        return mBirthday;
    }

    public void setBirthday(Calendar birthday) {
        mBirthday = birthday;
    }

    public Sex getSex() {
        return mSex;
    }

    public void setSex(Sex sex) {
        mSex = sex;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getRegistrationDomain() {
        return mRegistrationDomain;
    }

    public void setRegistrationDomain(String registrationDomain) {
        mRegistrationDomain = registrationDomain;
    }

    /**
     * The new address: login@domain.
     */
    public String getEmail() {
        return mLogin + "@" + mRegistrationDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * The session ("Mpop") token the sign-up answered with, that the new account is stored with.
     */
    public String getSessionToken() {
        return mSessionToken;
    }

    public void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    public enum Sex {
        MALE("male"),
        FEMALE("female");

        private final String mStringValue;

        Sex(String stringValue) {
            mStringValue = stringValue;
        }

        public String getStringValue() {
            return mStringValue;
        }
    }
}
