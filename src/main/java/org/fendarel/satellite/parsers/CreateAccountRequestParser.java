/*
 * Turns a create-account response into an Account and hands it to the request's
 * registration-success listener.
 */
package org.fendarel.satellite.parsers;

import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.requests.CreateAccountRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountRequestParser extends Parser {

	public CreateAccountRequestParser(Request request) {
		super(request);
	}
	
	@Override
	public void parseResponse(String response) {
		
		try {
			// Works on objResponse, which Parser.parse fills before calling here, so this must be
			// reached through parse. id is required, and a missing one ends parsing with no
			// callback; status and code fall back to empty text and 0.
			JSONObject jsonObject = objResponse.getJSONObject("account");
			
			Account account = new Account();
			account.setId(jsonObject.getLong("id"));
			account.setStatus(jsonObject.optString("status"));
			account.setCode(jsonObject.optLong("code"));
			
			((CreateAccountRequest) request).getOnSuccessAccountRegister().onSuccessAccountRegister(account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
