/*
 * Stores the account list returned by the server as rows through the content resolver. When the
 * request asks for it, the parser also fires balance requests for those accounts in groups of up
 * to five hashes. Rows are inserted in one bulk call after the loop, then the request's success
 * listener is notified; any exception skips both.
 */
package org.fendarel.satellite.parsers;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetAccountsRequest;
import org.fendarel.satellite.requests.GetBalanceRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAccountsRequestParser extends Parser {

  public GetAccountsRequestParser(Request request) {
    super(request);
  }

  @Override
  public void parse(String response) {
    // The response is a top-level JSON array, which the inherited parse would reject when building
    // a JSONObject, so the error check is skipped and objResponse stays unset.
    parseResponse(response);
  }

  @Override
  public void parseResponse(String response) {
    GetAccountsRequest accountsRequest = (GetAccountsRequest) request;
    Context context = accountsRequest.getContext();
    try {
      JSONArray jsonArray = new JSONArray(response);
      ArrayList<String> accountHashes = new ArrayList<String>();
      int length = jsonArray.length();
      ContentValues[] cvAccounts = new ContentValues[length];
      for (int i = 0; i < length; i++) {
        JSONObject jObj = jsonArray.optJSONObject(i);
        String hash = jObj.optString("hash");

        ContentValues cvAccount = new ContentValues();
        cvAccount.put("code", jObj.optLong("code"));
        cvAccount.put("hash", hash);
        cvAccount.put("accountTypeTitle", jObj.optString("accountTypeTitle"));
        cvAccount.put("serverTitle", jObj.optString("serverTitle"));
        cvAccounts[i] = cvAccount;

        accountHashes.add(hash);
        if (accountsRequest.isRequestBalance()) {
          // Flushes a batch at every fifth hash: 12 accounts send balance requests for 5, then 5,
          // then the remaining 2 below.
          if (accountHashes.size() == 5) {
            getBalanceForHashes(accountHashes, context);
            accountHashes.clear();
          }
        }
      }
      // Sends the leftover hashes, fewer than five, that the loop didn't flush.
      if (accountsRequest.isRequestBalance() && !accountHashes.isEmpty()) {
        getBalanceForHashes(accountHashes, context);
      }

      // The insert happens after the balance requests were handed to the API. Each row holds code,
      // hash and the two titles, with opt defaults of 0 and empty text.
      context.getContentResolver().bulkInsert(ContentDescriptor.Account.CONTENT_URI, cvAccounts);

      Request.OnSuccessRequestListener listener = accountsRequest.getOnSuccessRequestListener();
      if (listener != null) {
        listener.onSuccessRequest();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void getBalanceForHashes(ArrayList<String> hashes, Context context) {
    GetBalanceRequest getBalanceRequest = new GetBalanceRequest(context);
    for (String hash : hashes) {
      getBalanceRequest.addAccountHash(hash);
    }
    // The balance request shares this request's HTTP error listener and API, so balance failures
    // reach the same error handler.
    getBalanceRequest.setOnHttpErrorListener(request.getOnHttpErrorListener());
    request.getApi().execute(getBalanceRequest);
  }

}
