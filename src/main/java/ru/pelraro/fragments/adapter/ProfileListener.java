package ru.pelraro.fragments.adapter;

/**
 * Told what the user does with an account of the account carousel: a tap picks it, a long tap
 * copies its login.
 */
public interface ProfileListener<T> {

    void onProfileSelected(T profile);

    void copyLogin(T profile);
}
