/*
 * Builds an Account from the account object of an account-info response and passes it to a
 * listener of the create-account success type, if one is set.
 */
package org.fendarel.satellite.parsers;

import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.requests.CreateAccountRequest;
import org.fendarel.satellite.requests.GetAccountInfoRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountInfoRequestParser extends Parser {

	public GetAccountInfoRequestParser(Request request) {
		super(request);
	}

	@Override
	public void parseResponse(String response) {
		try {
			// Depends on objResponse from Parser.parse; a missing account object throws
			// JSONException and the listener is not called.
			JSONObject jsonObject = objResponse.getJSONObject("account");
			
			Account account = Account.parse(jsonObject);
			
			// The info request carries CreateAccountRequest's listener type, so both flows deliver
			// accounts to the same kind of callback.
			CreateAccountRequest.OnSuccessAccountRegisterListener listener = ((GetAccountInfoRequest) request)
															.getOnSuccessAccountRegisterListener();
			if (listener != null) {
				listener.onSuccessAccountRegister(account);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
