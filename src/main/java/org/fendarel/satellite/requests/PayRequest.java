/*
 * Starts a payment: code, amount, payPlugin and currency go into the JSON body, and
 * PayRequestParser, given this request, passes the payment page link to OnPaySuccessListener.
 */
package org.fendarel.satellite.requests;

import java.io.UnsupportedEncodingException;

import org.fendarel.satellite.parsers.Parser;
import org.fendarel.satellite.parsers.PayRequestParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /payment/pay: answers with a link to the payment page.
 */
public class PayRequest extends Request {

	private long code;
	private double amount;
	private String payPlugin;
	private String currency;
	private OnPaySuccessListener onPaySuccessListener;

	@Override
	public String getAction() {
		return "/payment/pay";
	}

	@Override
	public byte[] getBody() {
		try {
			JSONObject body = new JSONObject();
			body.put("code", code);
			// JSONObject.put rejects a NaN or infinite amount with JSONException, and the catch
			// below then turns the body into null.
			body.put("amount", amount);
			body.put("payPlugin", payPlugin);
			body.put("currency", currency);
			return body.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Parser getParser() {
		// A new parser is created on each call, each one bound to this request.
		return new PayRequestParser(this);
	}

	public void setCode(long code) {
		this.code = code;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setPayPlugin(String payPlugin) {
		this.payPlugin = payPlugin;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public OnPaySuccessListener getOnPaySuccessListener() {
		return onPaySuccessListener;
	}

	public void setOnPaySuccessListener(OnPaySuccessListener onPaySuccessListener) {
		this.onPaySuccessListener = onPaySuccessListener;
	}

	public interface OnPaySuccessListener {
		public void onPaySuccessLink(String link);
	}
}
