/*
 * Holds the session and identity of the logged-in client; this is the object handed to
 * OnLoginSuccessListener and OnRegistrationSuccessListener and read by later screens.
 */
package org.fendarel.satellite.bean;

/**
 * The logged-in client: session id, client id, login and (after registration) password.
 */
public class Profile {

	private String sessionId;
	private long clientId;
	private String login;
	private String password;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
