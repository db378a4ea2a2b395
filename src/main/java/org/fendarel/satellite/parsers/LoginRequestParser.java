/*
 * Parses a login response. Unless errors are present, it builds a Profile from the clientId in the
 * body, the session id from the response header and the login from the request, then passes it to
 * the login-success listener.
 */
package org.fendarel.satellite.parsers;

import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.requests.LoginRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * this parser differs from others because the errors in the answer
 * are nested under "errors" -> "error"
 * 
 */

public class LoginRequestParser extends Parser {

  public LoginRequestParser(Request request) {
	super(request);
  }
  
  @Override
  public void parse(String response) {
	try {
		// Sets objResponse for parseResponse. A body with no errors object, or an errors object
		// with no error array, throws and is only logged, so neither branch runs.
		objResponse = new JSONObject(response);
		JSONArray arrErrors = objResponse.getJSONObject(ERRORS).getJSONArray(ERROR);
		if ((arrErrors == null) || (arrErrors.length() == 0)) {
			parseResponse(response);
		} else {
			parseErrors(arrErrors);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	
  @Override
  public void parseResponse(String response) {
	long clientId = objResponse.optLong("clientId");
	
	// optLong gives 0 when clientId is missing or not numeric, and that case ends without a
	// callback.
	if (clientId != 0) {
		LoginRequest loginRequest = (LoginRequest) request;
		// The session id comes from responseHeaders, taken from the request when this parser was
		// built; a missing header puts null in the profile.
		String sessionId = responseHeaders.get("X-Fx-Session-Id");
		LoginRequest.OnLoginSuccessListener listener = loginRequest.getOnLoginSuccessListener();
		if (listener != null) {
			Profile profile = new Profile();
			profile.setSessionId(sessionId);
			profile.setClientId(clientId);
			profile.setLogin(loginRequest.getLogin());
			listener.onLoginSuccess(profile);
		}
	}
  }
}
