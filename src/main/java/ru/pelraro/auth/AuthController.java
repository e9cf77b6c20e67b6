package ru.pelraro.auth;

/**
 * Takes the {@link Message}s of the sign-in screens: the login activity takes the requests of its
 * fragments, and a fragment takes the results of the sign-in it asked for.
 */
public interface AuthController {

    void onMessageHandle(Message message);
}
