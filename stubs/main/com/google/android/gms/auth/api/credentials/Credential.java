// Stand-in for Play services' Credential (play-services-auth): a login and its password for Smart
// Lock, kept by the stand-in credentials API under the login.
package com.google.android.gms.auth.api.credentials;

public final class Credential {

    private final String id;
    private final String password;

    private Credential(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Credential{id=" + id + ", hasPassword=" + (password != null) + "}";
    }

    public static final class Builder {

        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password);
        }
    }
}
