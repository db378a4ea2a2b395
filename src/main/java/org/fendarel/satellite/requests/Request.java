/*
 * Base for one REST call. A subclass supplies the action path, HTTP method, parser and, if needed,
 * a raw body or content type. build() wraps these in a Volley StringRequest whose overrides read
 * this object's params and headers maps when Volley asks for them. A successful body goes to the
 * parser's parse. An error response with a non-empty body goes to parseErrorCodes. Any other
 * failure is mapped by RequestError.processError to the HTTP error listener, which must be set by
 * then because processError calls it without a null check.
 */
package org.fendarel.satellite.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.debug.L;
import org.fendarel.satellite.parsers.Parser;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;

public abstract class Request {

	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_SESSION_ID = "X-Fx-Session-Id";
	public static final String AUTHORIZATION_PATTERN = "Basic %s";

	public static final String CONTENT_TYPE = "application/json; charset=utf-8";

	/**
	 * Form parameters handed to Volley by getParams; when non-empty, StringRequest encodes them as
	 * the body instead of getBody().
	 */
	public Map<String, String> params = new HashMap<String, String>();
	/**
	 * Returned as the same map by the built request's getHeaders, so entries added before Volley
	 * reads them are sent.
	 */
	public Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Set only in parseNetworkResponse inside build(), so it stays null until a response has been
	 * parsed.
	 */
	private Map<String, String> responseHeaders;

	private OnRequestErrorListener onRequestErrorListener;
	private OnHttpErrorListener onHttpErrorListener;

	private Api api;
	public int id;

	/**
	 * Builds the request URL from the base address of the selected
	 * environment (real or test) and the action path.
	 */
	public String getUrl() {
		// Defaults to true, so the real address is used when the preference was never stored.
		boolean env = AppPreferences.getInstance().getBoolean(
				"environment", true);
		String baseUrl = env ? "https://secure.broker.example/rest"
				: "https://secure-test.broker.example/rest";
		// The action is appended with no separator, so it carries its own leading slash; the base
		// action is empty and gives the bare base URL.
		return baseUrl + getAction();
	}

	public String getAction() {
		return "";
	}

	public int getMethod() {
		return com.android.volley.Request.Method.POST;
	}

	/**
	 * Volley calls this for successful responses; without a parser the body is only logged.
	 */
	public Response.Listener<String> createReqSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				L.d(this, "response: " + response);
				Parser parser = getParser();
				if (parser != null) {
					parser.parse(response);
				}
			}
		};
	}

	public Response.ErrorListener createReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				L.d(this, "error: " + error);
				// Volley attaches a network response only when the server answered; timeouts and
				// connection failures arrive without one.
				if (error.networkResponse != null) {
					String data = new String(error.networkResponse.data);
					L.e(this, "error data: " + data);
					// A non-empty body is taken as server error codes for the parser; an empty one
					// falls back to classifying the failure itself.
					if (!Util.isEmptyResponse(data)) {
						Parser parser = getParser();
						if (parser != null) {
							parser.parseErrorCodes(data);
						}
					} else {
						RequestError.processError(error, onHttpErrorListener);
					}
				} else {
					RequestError.processError(error, onHttpErrorListener);
				}

			}
		};
	}

	/**
	 * Each call makes a new Volley request with getMethod and getUrl evaluated now; params,
	 * headers and body are read later, when Volley sends it.
	 */
	public com.android.volley.Request build() {
		StringRequest request = new StringRequest(getMethod(),
				getUrl(), createReqSuccessListener(), createReqErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				L.d(this, "response headers: " + response.headers.toString());
				// Volley runs this on its worker thread before delivering the result, so the
				// headers are stored before the success listener runs.
				responseHeaders = response.headers;
				return super.parseNetworkResponse(response);
			}

			@Override
			public String getBodyContentType() {
				return getContentType();
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				// With params {a=1} the body is StringRequest's encoding of the params; with an
				// empty map the subclass getBody is used, which is null in the base, so no body is
				// sent.
				return (params != null && params.size() > 0) ? super.getBody()
						: Request.this.getBody();
			}
		};
		Log.e("BasicAuth", request.toString());
		return request;
	}

	/**
	 * Subclasses return the parser for their response; null makes both listeners skip parsing.
	 */
	public Parser getParser() {
		return null;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Puts the session id into the header map, replacing any earlier value.
	 */
	public void setSessionId(String sessionId) {
		headers.put(HEADER_SESSION_ID, sessionId);
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public void setOnRequestErrorListener(
			OnRequestErrorListener onRequestErrorListener) {
		this.onRequestErrorListener = onRequestErrorListener;
	}

	public OnRequestErrorListener getOnRequestErrorListener() {
		return onRequestErrorListener;
	}

	public void setOnHttpErrorListener(
			OnHttpErrorListener onHttpErrorListener) {
		this.onHttpErrorListener = onHttpErrorListener;
	}

	public OnHttpErrorListener getOnHttpErrorListener() {
		return onHttpErrorListener;
	}

	public interface OnRequestErrorListener {
		public void onRequestError(ArrayList<RequestError> errors);
	}

	public interface OnSuccessRequestListener {
		public void onSuccessRequest();

	}

	/**
	 * Gets the status code, which is 0 when no response arrived, and a string resource id for the
	 * message.
	 */
	public interface OnHttpErrorListener {
		public void onHttpError(int httpCode, int msgId);
	}

	// Override this method to change the content type
	public String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * Used as the body only when params is empty; see build().
	 */
	public byte[] getBody() {
		return null;
	}

	/**
	 * Produces the Authorization header value: "Basic " followed by the hash from Util.
	 */
	public String getBasicAuth(String login, String password) {
		String hash = Util.getBasicAuthPasswordHash(login, password);
		return String.format(AUTHORIZATION_PATTERN, hash);
	}

	public Api getApi() {
		return api;
	}

	public void setApi(Api api) {
		this.api = api;
	}

}
