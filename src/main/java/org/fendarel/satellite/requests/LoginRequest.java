/*
 * Carries the login form: the fields given through the setters become the JSON body, and
 * LoginRequestParser, handed this request, answers OnLoginSuccessListener with a Profile. Apart
 * from the listener, login is the only field with a getter, so it is the only one readable after
 * the call.
 */
package org.fendarel.satellite.requests;

import java.io.UnsupportedEncodingException;

import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.parsers.LoginRequestParser;
import org.fendarel.satellite.parsers.Parser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /auth/login.
 */
public class LoginRequest extends Request {

	private String login;
	/**
	 * The JSON key is "password", but the value is whatever setPasswordHash received.
	 */
	private String passwordHash;
	private String langIso3;
	private String deviceType;

	private OnLoginSuccessListener onLoginSuccessListener;

	@Override
	public String getAction() {
		return "/auth/login";
	}

	@Override
	public byte[] getBody() {
		try {
			JSONObject body = new JSONObject();
			body.put("login", login);
			body.put("password", passwordHash);
			body.put("langIso3", langIso3);
			body.put("deviceType", deviceType);
			// Unset fields are null and put drops them, so a request with only login set sends a
			// body with just the "login" key.
			return body.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Parser getParser() {
		return new LoginRequestParser(this);
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public void setLangIso3(String langIso3) {
		this.langIso3 = langIso3;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public OnLoginSuccessListener getOnLoginSuccessListener() {
		return onLoginSuccessListener;
	}

	public void setOnLoginSuccessListener(OnLoginSuccessListener onLoginSuccessListener) {
		this.onLoginSuccessListener = onLoginSuccessListener;
	}

	public interface OnLoginSuccessListener {
		public void onLoginSuccess(Profile profile);
	}
}
