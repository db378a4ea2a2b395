/*
 * Writes balances from a balance response into account rows matched by hash. It then reports
 * success and, if any entry carries an error or parsing failed, one error with code 1000.
 */
package org.fendarel.satellite.parsers;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import org.fendarel.satellite.R;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetBalanceRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBalanceRequestParser extends Parser {

  private static final String BALANCE = "B";
  private static final String ERROR = "E";

  /**
   * Stored as the balance of any entry that has no numeric B field.
   */
  private static final int ERROR_BALANCE = -1;
  public static final int ERROR_BALANCE_CODE = 1000;

  public GetBalanceRequestParser(Request request) {
    super(request);
  }

  @Override
  public void parse(String response) {
    parseResponse(response);
  }

  @Override
  public void parseResponse(String response) {
    GetBalanceRequest getBalanceRequest = (GetBalanceRequest) request;
    ArrayList<String> hashes = getBalanceRequest.getAccountsHashList();
    boolean hasErrors = false;

    try {
      JSONArray jsonArray = new JSONArray(response);

      for (int i = 0, length = jsonArray.length(); i < length; i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        // Entries map to hashes by position: entry i updates the row for the i-th hash added to
        // the request, so the server's order must match. With no B, the balance is -1, and an E in
        // any entry marks the batch as failed.
        double balance = jsonObject.optDouble(BALANCE, ERROR_BALANCE);
        hasErrors |= jsonObject.has(ERROR);
        updateAccount(getBalanceRequest.getContext(), hashes.get(i), balance);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      hasErrors = true;
    }

    // The success listener runs even when errors were found or parsing stopped midway; rows
    // updated before the failure keep their new balances.
    Request.OnSuccessRequestListener listener = getBalanceRequest.getOnSuccessRequestListener();
    if (listener != null) {
      listener.onSuccessRequest();
    }
    // Makes at most one error callback, with code 1000, however many entries carry "E" and also
    // when parsing stopped.
    if (hasErrors && getBalanceRequest.getOnHttpErrorListener() != null) {
      getBalanceRequest.getOnHttpErrorListener().onHttpError(ERROR_BALANCE_CODE, R.string.balance_error);
    }
  }

  public void updateAccount(Context context, String hash, double balance) {
    // Updates every account row whose hash equals the given one; a hash with no row changes
    // nothing.
    String selection = "hash" + "=?";
    String[] args = new String[] { hash };

    ContentValues contentValues = new ContentValues();
    contentValues.put("balance", balance);
    context.getContentResolver().update(ContentDescriptor.Account.CONTENT_URI, contentValues, selection, args);
  }
}
