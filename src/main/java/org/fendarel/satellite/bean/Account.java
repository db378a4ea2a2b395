/*
 * Holds one account read from a server JSON object: parse fills a fresh instance field by field
 * through the setters, and the getters hand those values on.
 */
package org.fendarel.satellite.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trading account as the server describes it. Password and server title stay empty while the
 * account is WAIT_DEALING.
 */
public class Account {

	private long id;
	private String status;
	private long code;
	private String password;
	private String serverTitle;

	/**
	 * Only "id" is required, because getLong throws JSONException when it is absent; optString and
	 * optLong give an empty string or 0 for a missing status, code, password or serverTitle.
	 */
	public static Account parse(JSONObject jsonObject) throws JSONException {
		Account account = new Account();
		account.setId(jsonObject.getLong("id"));
		account.setStatus(jsonObject.optString("status"));
		account.setCode(jsonObject.optLong("code"));
		account.setPassword(jsonObject.optString("password"));
		account.setServerTitle(jsonObject.optString("serverTitle"));
		return account;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServerTitle() {
		return serverTitle;
	}

	public void setServerTitle(String serverTitle) {
		this.serverTitle = serverTitle;
	}
}
