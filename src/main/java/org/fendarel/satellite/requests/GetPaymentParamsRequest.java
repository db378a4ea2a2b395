/*
 * Fetches the available payment methods with a GET; GetPaymentParamsRequestParser receives this
 * request, and its listener takes the list of PaymentMethod, which callers can search with
 * PaymentMethod.getPaymentMethod.
 */
package org.fendarel.satellite.requests;

import java.util.List;

import org.fendarel.satellite.bean.PaymentMethod;
import org.fendarel.satellite.parsers.GetPaymentParamsRequestParser;
import org.fendarel.satellite.parsers.Parser;

/**
 * GET /payment/params: the payment methods and their limits.
 */
public class GetPaymentParamsRequest extends Request {

	private OnSuccessGetPayParamsListener onSuccessGetPayParamsListener;

	@Override
	public String getAction() {
		return "/payment/params";
	}

	@Override
	public int getMethod() {
		return com.android.volley.Request.Method.GET;
	}

	@Override
	public Parser getParser() {
		return new GetPaymentParamsRequestParser(this);
	}

	public OnSuccessGetPayParamsListener getOnSuccessGetPayParamsListener() {
		return onSuccessGetPayParamsListener;
	}

	public void setOnSuccessGetPayParamsListener(OnSuccessGetPayParamsListener onSuccessGetPayParamsListener) {
		this.onSuccessGetPayParamsListener = onSuccessGetPayParamsListener;
	}

	public interface OnSuccessGetPayParamsListener {
		public void onSuccessGetParams(List<PaymentMethod> paymentMethods);
	}
}
