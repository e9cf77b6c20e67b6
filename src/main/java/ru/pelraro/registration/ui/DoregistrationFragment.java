package ru.pelraro.registration.ui;

import ru.pelraro.auth.webview.RegistrationWebViewFragment;

/**
 * Finishes the registration of a signed-in account whose mailbox is not yet complete, on the
 * registration host's page.
 */
public class DoregistrationFragment extends RegistrationWebViewFragment {
}
