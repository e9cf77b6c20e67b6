package ru.pelraro.auth;

import android.accounts.Account;
import android.support.annotation.NonNull;

/**
 * The host of an {@link AccountSelectionFragment}: told which account the user picked, or that
 * the user closed the list without picking one.
 */
public interface AccountSelectionListener {

    void onAccountSelected(@NonNull Account account);

    void onAccountSelectionCancelled();
}
