/*
 * Asks for one account by id and reuses CreateAccountRequest's listener type, so the reply arrives
 * as an Account just as a newly created one does.
 */
package org.fendarel.satellite.requests;

import java.io.UnsupportedEncodingException;

import org.fendarel.satellite.parsers.GetAccountInfoRequestParser;
import org.fendarel.satellite.parsers.Parser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /account/info: the current state of one account.
 */
public class GetAccountInfoRequest extends Request {

	private long accountId;
	private CreateAccountRequest.OnSuccessAccountRegisterListener onSuccessAccountRegisterListener;

	@Override
	public String getAction() {
		return "/account/info";
	}

	@Override
	public byte[] getBody() {
		try {
			JSONObject body = new JSONObject();
			// accountId is a long that defaults to 0, so the body is {"accountId":0} when
			// setAccountId was never called; an id of 42 gives {"accountId":42}.
			body.put("accountId", accountId);
			return body.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Parser getParser() {
		return new GetAccountInfoRequestParser(this);
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public CreateAccountRequest.OnSuccessAccountRegisterListener getOnSuccessAccountRegisterListener() {
		return onSuccessAccountRegisterListener;
	}

	public void setOnSuccessAccountRegisterListener(
			CreateAccountRequest.OnSuccessAccountRegisterListener onSuccessAccountRegisterListener) {
		this.onSuccessAccountRegisterListener = onSuccessAccountRegisterListener;
	}
}
