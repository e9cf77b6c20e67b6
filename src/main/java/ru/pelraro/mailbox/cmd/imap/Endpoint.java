package ru.pelraro.mailbox.cmd.imap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One IMAP or SMTP server of a provider: host, port, whether it is reached over SSL, and the
 * authentication mechanism the login must use.
 */
public class Endpoint {

    public enum Auth {
        SSL, NONE
    }

    public enum AuthMechanism {
        PLAIN, ATOKEN, XOAUTH2
    }

    private final String host;
    private final int port;
    private final Auth auth;
    private final AuthMechanism authMechanism;

    public Endpoint(String host, int port, Auth auth, AuthMechanism authMechanism) {
        this.host = host;
        this.port = port;
        this.auth = auth;
        this.authMechanism = authMechanism;
    }

    /**
     * Reads {"host", "port", "ssl", "auth_mechanism"}; ssl defaults to true and the mechanism to
     * PLAIN.
     */
    static Endpoint fromJson(JSONObject json) throws JSONException {
        return new Endpoint(json.getString("host"), json.getInt("port"),
                json.optBoolean("ssl", true) ? Auth.SSL : Auth.NONE,
                AuthMechanism.valueOf(json.optString("auth_mechanism", AuthMechanism.PLAIN.name())));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("host", host).put("port", port).put("ssl", auth == Auth.SSL)
                .put("auth_mechanism", authMechanism.name());
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Auth getAuth() {
        return auth;
    }

    public AuthMechanism getAuthMechanism() {
        return authMechanism;
    }

    @Override
    public String toString() {
        return "Endpoint{" + host + ":" + port + ", " + auth + ", " + authMechanism + "}";
    }
}
