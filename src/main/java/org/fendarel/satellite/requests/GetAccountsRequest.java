/*
 * A body-less GET whose parser, GetAccountsRequestParser, receives this request and reads the
 * stored Context, the requestBalance flag and the success listener through the getters.
 */
package org.fendarel.satellite.requests;

import android.content.Context;

import org.fendarel.satellite.parsers.GetAccountsRequestParser;
import org.fendarel.satellite.parsers.Parser;

/**
 * GET /account/list: the client's active accounts; optionally asks their balances too.
 */
public class GetAccountsRequest extends Request {

	private Context context;
	private boolean requestBalance;
	private OnSuccessRequestListener onSuccessRequestListener;

	public GetAccountsRequest(Context context) {
		// The one-argument form asks for balances as well.
		this(context, true);
	}

	public GetAccountsRequest(Context context, boolean requestBalance) {
		this.context = context;
		this.requestBalance = requestBalance;
	}

	@Override
	public String getAction() {
		return "/account/list";
	}

	@Override
	public int getMethod() {
		// Overrides the base method so that the list is fetched with GET.
		return com.android.volley.Request.Method.GET;
	}

	@Override
	public Parser getParser() {
		return new GetAccountsRequestParser(this);
	}

	public Context getContext() {
		return context;
	}

	public boolean isRequestBalance() {
		return requestBalance;
	}

	public OnSuccessRequestListener getOnSuccessRequestListener() {
		return onSuccessRequestListener;
	}

	public void setOnSuccessRequestListener(OnSuccessRequestListener onSuccessRequestListener) {
		this.onSuccessRequestListener = onSuccessRequestListener;
	}
}
