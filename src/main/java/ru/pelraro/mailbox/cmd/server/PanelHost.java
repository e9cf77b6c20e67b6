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

    /**
     * The name of the account refused (its login), as the push settings and analytics name it.
     */
    public String getAccount() {
        return mLogin;
    }

    /**
     * The API type that refused the account.
     */
    public ProtocolAnnotation getServerAnnotation() {
        return mApi;
    }
}
