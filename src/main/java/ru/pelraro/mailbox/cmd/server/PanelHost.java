package ru.pelraro.mailbox.cmd.server;

/**
 * What an authorization failure is about: the account login and the API type that refused it.
 */
public class PanelHost {

    private final String mLogin;
    private final ProtocolAnnotation mApi;

    public PanelHost(String login, ProtocolAnnotation api) {
        mLogin = login;
        mApi = api;
    }

    public String getLogin() {
        return mLogin;
    }

    public ProtocolAnnotation getApi() {
        return mApi;
    }
}
