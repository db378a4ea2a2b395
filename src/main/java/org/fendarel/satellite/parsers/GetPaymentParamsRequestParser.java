/*
 * Reads a list of payment methods, each with a plugin name, an amount range and a currency, from a
 * payment-params response, and hands the whole list to the request's listener.
 */
package org.fendarel.satellite.parsers;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.satellite.bean.PaymentMethod;
import org.fendarel.satellite.requests.GetPaymentParamsRequest;
import org.fendarel.satellite.requests.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPaymentParamsRequestParser extends Parser {

  private static final String MAX_AMOUNT = "maxAmount";
  private static final String MIN_AMOUNT = "minAmount";
  private static final String PAY_PLUGIN = "payPlugin";
  private static final String PAYMENT_METHOD = "paymentMethod";
  private static final String CURRENCY = "currency";

  public GetPaymentParamsRequestParser(Request request) {
    super(request);
  }

  @Override
  public void parse(String response){
    // Skips Parser's errors check and parses the raw response itself, so objResponse is not set
    // for this parser.
    parseResponse(response);
  }

  @Override
  public void parseResponse(String response){

    try {
      // The methods sit in an array under paymentMethod in a top-level object; a missing array
      // throws and nothing is delivered.
      JSONArray jsonArray = new JSONObject(response).getJSONArray(PAYMENT_METHOD);

      List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

      for (int i = 0, length = jsonArray.length(); i < length; i++) {

        JSONObject jsonObject = jsonArray.getJSONObject(i);
        // All four fields are read with get*, so one incomplete entry aborts the whole list and
        // the listener isn't called.
        String payPlugin = jsonObject.getString(PAY_PLUGIN);
        double minAmount = jsonObject.getDouble(MIN_AMOUNT);
        double maxAmount = jsonObject.getDouble(MAX_AMOUNT);
        String currency = jsonObject.getString(CURRENCY);
        PaymentMethod paymentMethod = new PaymentMethod(payPlugin, minAmount, maxAmount, currency);
        paymentMethods.add(paymentMethod);
      }

      ((GetPaymentParamsRequest) request).getOnSuccessGetPayParamsListener().onSuccessGetParams(paymentMethods);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
