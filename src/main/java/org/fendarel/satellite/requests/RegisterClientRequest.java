/*
 * Builds the registration call. Before the base build runs, an authorization header made by
 * getBasicAuth from email and the plain password is added, and the body nests three objects
 * (account, client and commonInfo) under a fixed registrationType. The plain password is used only
 * for that header, while the client object carries passwordHash. RegisterClientRequestParser is
 * handed this request, whose listeners take either a Profile and an Account, or a list of
 * ValidationError.
 */
package org.fendarel.satellite.requests;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.bean.ValidationError;
import org.fendarel.satellite.parsers.Parser;
import org.fendarel.satellite.parsers.RegisterClientRequestParser;
import org.fendarel.satellite.utils.Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /reg/registerClient: registers a client together with its first account.
 */
public class RegisterClientRequest extends Request {

	private String firstName;
	private String lastName;
	private String email;
	private String factCountryIso3;
	private int factRegionId;
	private String factCity;
	private String phoneNumber;
	private String birthday;
	private String docNumber;
	/**
	 * The plain password, read by build for the authorization header and exposed through
	 * getPassword; it never goes into the body.
	 */
	private String password;
	/**
	 * The hash that goes into the body under the client's "password" key.
	 */
	private String passwordHash;
	private String langIso3;
	private String type;
	private String deviceType;

	private OnRegistrationSuccessListener onRegistrationSuccessListener;
	private OnValidationErrorListener onValidationErrorListener;

	@Override
	public String getAction() {
		return "/reg/registerClient";
	}

	@Override
	public com.android.volley.Request build() {
		// The header is put before super.build so that it is part of the built request; email and
		// password must already be set by then.
		headers.put(HEADER_AUTHORIZATION, getBasicAuth(email, password));
		return super.build();
	}

	@Override
	public byte[] getBody() {
		try {
			JSONObject account = new JSONObject();
			// The async and real flags are always true, so only type varies between calls.
			account.put("async", true);
			account.put("real", true);
			account.put("type", type);

			JSONObject client = new JSONObject();
			client.put("firstName", firstName);
			client.put("lastName", lastName);
			client.put("email", email);
			client.put("factCountryIso3", factCountryIso3);
			// The region is sent only when one is set.
			if (factRegionId != 0) {
				// An unchosen Region has id 0 (an empty BaseLocation), so a country with no picked
				// region omits the key entirely.
				client.put("factRegionId", factRegionId);
			}
			// Any unset string such as factCity is null, and put then drops that key rather than
			// sending null.
			client.put("factCity", factCity);
			client.put("phone", phoneNumber);
			client.put("birthDay", birthday);
			client.put("docNumber", docNumber);
			client.put("password", passwordHash);
			// The offset is computed when the body is built, by Util.getTimeZoneOffsetString, not
			// stored in a field.
			client.put("timezoneOffset", Util.getTimeZoneOffsetString());

			JSONObject commonInfo = new JSONObject();
			// brokerCode and operationSystem are fixed, while deviceType and langIso3 come from
			// the setters.
			commonInfo.put("brokerCode", "BVI");
			commonInfo.put("deviceType", deviceType);
			commonInfo.put("langIso3", langIso3);
			commonInfo.put("operationSystem", "ANDROID");

			JSONObject body = new JSONObject();
			// The client keys used here match the keys of ValidationError.map, so a server error
			// on "phone" lands on etPhoneNumber and one on "password" on etRegistrationPassword.
			body.put("registrationType", "REG_WITH_DEMO");
			body.put("account", account);
			body.put("client", client);
			body.put("commonInfo", commonInfo);
			return body.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			// A JSON or encoding failure is logged, and the body becomes null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Parser getParser() {
		return new RegisterClientRequestParser(this);
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Apart from the listeners, only email and password have getters, so these two credentials are
	 * the ones readable after the call.
	 */
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFactCountryIso3(String factCountryIso3) {
		this.factCountryIso3 = factCountryIso3;
	}

	public void setFactRegionId(int factRegionId) {
		this.factRegionId = factRegionId;
	}

	public void setFactCity(String factCity) {
		this.factCity = factCity;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setDocNumber(String docNumber) {
		this.docNumber = docNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public void setLangIso3(String langIso3) {
		this.langIso3 = langIso3;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public OnRegistrationSuccessListener getOnRegistrationSuccessListener() {
		return onRegistrationSuccessListener;
	}

	public void setOnRegistrationSuccessListener(OnRegistrationSuccessListener onRegistrationSuccessListener) {
		this.onRegistrationSuccessListener = onRegistrationSuccessListener;
	}

	public OnValidationErrorListener getOnValidationErrorListener() {
		return onValidationErrorListener;
	}

	public void setOnValidationErrorListener(OnValidationErrorListener onValidationErrorListener) {
		this.onValidationErrorListener = onValidationErrorListener;
	}

	public interface OnRegistrationSuccessListener {
		/**
		 * Success carries both the new Profile and the first Account, because both are created in
		 * this one call.
		 */
		public void onClientRegistrationSuccess(Profile profile, Account account);
	}

	public interface OnValidationErrorListener {
		/**
		 * Each error's parameterName can be looked up in ValidationError.map to find the view to
		 * mark.
		 */
		public void onValidationError(ArrayList<ValidationError> errors);
	}
}
