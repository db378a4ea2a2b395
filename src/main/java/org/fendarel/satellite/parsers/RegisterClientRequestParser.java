/*
 * Handles client-registration responses. On success, it builds a Profile from the new clientId,
 * the session header, and the email and password sent in the request, parses the account, and
 * passes both to the registration listener. For coded errors, it sends a non-empty
 * validationConstraints list to the validation listener; otherwise it falls back to Parser's
 * single code-and-message error.
 */
package org.fendarel.satellite.parsers;

import java.util.ArrayList;

import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.bean.ValidationError;
import org.fendarel.satellite.requests.RegisterClientRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterClientRequestParser extends Parser {
	
	private static final String VALIDATION_CONSTRAINTS = "validationConstraints";
	private RegisterClientRequest regRequest;

	public RegisterClientRequestParser(Request request) {
		super(request);
		// Cast once here, so building this parser with any other request type throws
		// ClassCastException.
		regRequest = (RegisterClientRequest) request;
	}
	
	@Override
	public void parseResponse(String response) {
		RegisterClientRequest.OnRegistrationSuccessListener listener = regRequest.getOnRegistrationSuccessListener();
		
		// A missing or zero clientId means no callback at all.
		long clientId = objResponse.optLong("clientId");
		if (clientId != 0) {
			String sessionId = responseHeaders.get("X-Fx-Session-Id");
			try {
				// A missing account object throws and the listener isn't called, even though a
				// clientId was returned.
				JSONObject objAccount = objResponse.getJSONObject("account");
				Account account = Account.parse(objAccount);
				String profilePassword = regRequest.getPassword();
				String profileLogin = regRequest.getEmail();
				if (listener != null) {
					Profile profile = new Profile();
					profile.setClientId(clientId);
					profile.setLogin(profileLogin);
					profile.setPassword(profilePassword);
					profile.setSessionId(sessionId);
					listener.onClientRegistrationSuccess(profile, account);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void parseErrorsWithCode(JSONObject objResponse) {
		// optJSONArray returns null when the key is absent or not an array; both that case and an
		// empty array take the generic path.
		JSONArray validationErrors = objResponse.optJSONArray(VALIDATION_CONSTRAINTS);
		
		if ((validationErrors == null) || (validationErrors.length() == 0)) {
			super.parseErrorsWithCode(objResponse);
		} else {
			ArrayList<ValidationError> errors = ValidationError.parse(validationErrors);
			RegisterClientRequest.OnValidationErrorListener onValidationErrorListener = regRequest.getOnValidationErrorListener();
			// Without a validation listener the parsed errors go nowhere.
			if (onValidationErrorListener != null) {
				onValidationErrorListener.onValidationError(errors);
			}
		}
	}
}
