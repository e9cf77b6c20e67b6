package ru.pelraro.auth.request;

/**
 * What a request that ends in a signed-up account hands back for the sign-in that follows.
 */
public class AuthorizeRequestCommand {

    /**
     * The password the new account was created with.
     */
    public static class AuthResult {

        private final String password;

        public AuthResult(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }
}
