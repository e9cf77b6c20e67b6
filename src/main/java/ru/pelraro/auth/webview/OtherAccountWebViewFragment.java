package ru.pelraro.auth.webview;

/**
 * The web sign-in of an account of another mail service, on the page the login screen was given.
 */
public class OtherAccountWebViewFragment extends LoginWebViewFragment {
}
