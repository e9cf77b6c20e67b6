package ru.pelraro.auth;

import android.text.TextUtils;

import com.my.mail.R;

/**
 * The mail services the login screen offers.
 */
public final class EmailServiceResources {

    private EmailServiceResources() {
    }

    /**
     * A mail service: the service type the login screen is opened with ("EMAIL_SERVICE_TYPE"), and
     * the text shown when its login or password is wrong. The OAuth services sign in through their
     * provider's page.
     */
    public enum MailServiceResources {
        MYCOM("LOGIN_TO_MYCOM_DOMAIN", R.string.login_invalid_credentials, "my"),
        GOOGLE("LOGIN_TO_GOOGLE_DOMAIN", R.string.login_invalid_credentials_app_password, "gmail", "googlemail"),
        OUTLOOK("LOGIN_TO_OUTLOOK_DOMAIN", R.string.login_invalid_credentials_app_password, "outlook", "hotmail", "live"),
        YAHOO("LOGIN_TO_YAHOO_DOMAIN", R.string.login_invalid_credentials_app_password, "yahoo"),
        YANDEX("LOGIN_TO_YANDEX_DOMAIN", R.string.login_invalid_credentials_app_password, "yandex"),
        OTHER("LOGIN_TO_OTHER_DOMAIN", R.string.login_invalid_credentials);

        private final String mService;
        private final int mInvalidLoginTextId;
        private final String[] mDomainNames;

        MailServiceResources(String service, int invalidLoginTextId, String... domainNames) {
            mService = service;
            mInvalidLoginTextId = invalidLoginTextId;
            mDomainNames = domainNames;
        }

        public String getService() {
            return mService;
        }

        public int getInvalidLoginTextId() {
            return mInvalidLoginTextId;
        }

        public boolean isOutlookDomain() {
            return this == OUTLOOK;
        }

        public boolean isYahooDomain() {
            return this == YAHOO;
        }

        public boolean isYandexDomain() {
            return this == YANDEX;
        }

        /**
         * The service of an address, told by the name of its domain (the label before the top
         * level one: "name" in user@name.tld); OTHER when no service has that name or the address
         * has no domain.
         */
        public static MailServiceResources fromAccount(String email) {
            int at = email == null ? -1 : email.lastIndexOf('@');
            String domain = at < 0 ? "" : email.substring(at + 1).toLowerCase();
            int lastDot = domain.lastIndexOf('.');
            String name = lastDot < 0 ? domain : domain.substring(domain.lastIndexOf('.', lastDot - 1) + 1, lastDot);
            if (!TextUtils.isEmpty(name)) {
                for (MailServiceResources service : values()) {
                    for (String domainName : service.mDomainNames) {
                        if (domainName.equals(name)) {
                            return service;
                        }
                    }
                }
            }
            return OTHER;
        }
    }
}
