/*
 * Extends PanelHost's account and host API with the login tied to an authentication failure.
 */
package ru.pelraro.mailbox.cmd.server;

public class AuthFailureInfo extends PanelHost {

	private final String login;

	public AuthFailureInfo(String account, ProtocolAnnotation hostApi, String login) {
		super(account, hostApi);
		this.login = login;
	}

	public String getLogin3() {
		return login;
	}
}
