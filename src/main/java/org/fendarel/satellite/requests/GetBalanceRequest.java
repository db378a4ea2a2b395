/*
 * Sends a JSON array of account hashes to its own host; getUrl is overridden outright, so no
 * action path is used. Hashes are collected with addAccountHash before execute, and
 * getAccountsHashList returns that same list rather than a copy, so the parser sees exactly what
 * was sent.
 */
package org.fendarel.satellite.requests;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.fendarel.satellite.parsers.GetBalanceRequestParser;
import org.fendarel.satellite.parsers.Parser;
import org.json.JSONArray;

/**
 * POST to the balance host: the balances of the added account hashes, in the order added.
 */
public class GetBalanceRequest extends Request {

	private static final String URL = "https://mtsat.broker.example";

	private Context context;
	private ArrayList<String> accountsHashList = new ArrayList<String>();
	private OnSuccessRequestListener onSuccessRequestListener;

	public GetBalanceRequest(Context context) {
		this.context = context;
	}

	@Override
	public String getUrl() {
		return URL;
	}

	@Override
	public byte[] getBody() {
		try {
			// Adding "a" and then "b" gives the body ["a","b"]; with no hashes added the body is
			// [].
			return new JSONArray(accountsHashList).toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Parser getParser() {
		return new GetBalanceRequestParser(this);
	}

	public void addAccountHash(String hash) {
		accountsHashList.add(hash);
	}

	public ArrayList<String> getAccountsHashList() {
		return accountsHashList;
	}

	public Context getContext() {
		return context;
	}

	public OnSuccessRequestListener getOnSuccessRequestListener() {
		return onSuccessRequestListener;
	}

	public void setOnSuccessRequestListener(OnSuccessRequestListener onSuccessRequestListener) {
		this.onSuccessRequestListener = onSuccessRequestListener;
	}
}
