/*
 * Describes one account-creation call: the Request base sends getBody to getAction, and
 * CreateAccountRequestParser receives this request back, which carries the success listener for
 * the new Account.
 */
package org.fendarel.satellite.requests;

import java.io.UnsupportedEncodingException;

import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.parsers.CreateAccountRequestParser;
import org.fendarel.satellite.parsers.Parser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /account/create: opens a new account of the given type ("mt4" or "mt4-market").
 */
public class CreateAccountRequest extends Request {

	private String type;
	private OnSuccessAccountRegisterListener onSuccessAccountRegister;

	@Override
	public String getAction() {
		return "/account/create";
	}

	@Override
	public byte[] getBody() {
		try {
			JSONObject body = new JSONObject();
			body.put("type", type);
			// The body is {"type": type}; a null type makes JSONObject.put remove the key, so the
			// body is then {}.
			return body.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			// A JSON or encoding failure is only logged, and the caller gets null as the body.
			return null;
		}
	}

	@Override
	public Parser getParser() {
		return new CreateAccountRequestParser(this);
	}

	public void setType(String type) {
		this.type = type;
	}

	public OnSuccessAccountRegisterListener getOnSuccessAccountRegister() {
		return onSuccessAccountRegister;
	}

	public void setOnSuccessAccountRegister(OnSuccessAccountRegisterListener onSuccessAccountRegister) {
		this.onSuccessAccountRegister = onSuccessAccountRegister;
	}

	public interface OnSuccessAccountRegisterListener {
		public void onSuccessAccountRegister(Account account);
	}
}
