/*
 * Credentials are assembled field by field through a Builder and handed whole to the ContentHost
 * constructor.
 */
package ru.pelraro.mailbox.cmd.imap;

/**
 * Session credentials as built by the login command.
 */
public class ImapCredentials extends ContentHost {

    private ImapCredentials(Builder builder) {
        super(builder.login, builder.password, builder.imapEndpoint, builder.smtpEndpoint);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Any field left unset reaches ContentHost as null. getAccountType reads the IMAP endpoint, so
     * that endpoint must be set before the account type is asked for.
     */
    public static class Builder {
        private String login;
        private String password;
        private Endpoint imapEndpoint;
        private Endpoint smtpEndpoint;

        public Builder login(String login) {
            this.login = login;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder imapEndpoint(Endpoint imapEndpoint) {
            this.imapEndpoint = imapEndpoint;
            return this;
        }

        public Builder smtpEndpoint(Endpoint smtpEndpoint) {
            this.smtpEndpoint = smtpEndpoint;
            return this;
        }

        /**
         * Each call builds new credentials from the current field values, and the builder can
         * still be changed and reused afterwards.
         */
        public ImapCredentials build() {
            return new ImapCredentials(this);
        }
    }
}
