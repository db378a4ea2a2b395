/*
 * Passes the payment link from a pay response to the request's success listener.
 */
package org.fendarel.satellite.parsers;

import org.fendarel.satellite.requests.PayRequest;
import org.fendarel.satellite.requests.Request;

public class PayRequestParser extends Parser {
	
	private static final String LINK = "link";
	private static final String NULL = "null";

    public PayRequestParser(Request request) {
        super(request);
    }
    
    @Override
    public void parseResponse(String response) {
    	
    	PayRequest.OnPaySuccessListener listener = ((PayRequest) request).getOnPaySuccessListener();
    	// With Android's org.json, optString returns the text null for a JSON null value, hence
    	// the comparison; a missing key yields empty text, which is still passed on.
    	String link = objResponse.optString(LINK);
    	if (listener != null && !NULL.equals(link)) {
    		listener.onPaySuccessLink(link);
    	}
    }
}
