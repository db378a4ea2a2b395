/*
 * Base for response parsers, each bound to one request. parse turns the body into objResponse,
 * then hands control to the subclass's parseResponse, or, if the errors array is non-empty,
 * converts it to RequestError items for the request's error listener. Error responses carrying a
 * code and message take a separate entry, parseErrorCodes, which subclasses may refine by
 * overriding parseErrorsWithCode. objResponse, requestErrors and responseHeaders are shared fields
 * that subclasses read.
 */
package org.fendarel.satellite.parsers;

import java.util.ArrayList;
import java.util.Map;

import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.requests.RequestError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Parser {
	
	public static final String ERROR = "error";
	public static final String ERRORS = "errors";
	public static final String ERROR_MSG = "errorMsg";	
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String ERROR_CODE = "code";
	private static final String ERROR_NAME = "name";
	
	public Request request;
	/**
	 * Set by parse before parseResponse runs; subclasses that override parse without setting it
	 * leave it null.
	 */
	public JSONObject objResponse;
	public ArrayList<RequestError> requestErrors;
	public Map<String, String> responseHeaders;
	
	public Parser(Request request) {
		this.request = request;
		this.responseHeaders = request.getResponseHeaders();
	}
	
	public void parse(String response) {
		try {
			objResponse = new JSONObject(response);
			// The body must contain an errors array, empty on success. Without one, getJSONArray
			// throws, the exception is only logged, and parseResponse isn't called.
			JSONArray arrErrors = objResponse.getJSONArray(ERRORS);
			if ((arrErrors == null) || (arrErrors.length() == 0)) {
				parseResponse(response);
			} else {
				parseErrors(arrErrors);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public abstract void parseResponse(String response);
	
	/*
	 * обработка полученных ошибок в том случае, если ошибка имеет код
	 */
	public void parseErrorCodes(String response) {
		try {
			parseErrorsWithCode(new JSONObject(response));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * обработка полученных ошибок в том случае, если ошибка приходит списком
	 */
	public void parseErrors(JSONArray arrErrors) {
		try {
			int arrErrorLength = arrErrors.length();
			if (arrErrorLength != 0) {
				requestErrors = new ArrayList<RequestError>();
				// Each entry needs name and errorMsg; one missing field stops the loop and no
				// errors are delivered.
				for (int i = 0; i < arrErrorLength; i++) {
					JSONObject objError = arrErrors.getJSONObject(i);
					String name = objError.getString(ERROR_NAME);
					String errorMsg = objError.getString(ERROR_MSG);
					requestErrors.add(new RequestError(name, errorMsg));
				}
				// All collected errors go to the listener in one call.
				request.getOnRequestErrorListener().onRequestError(requestErrors);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/*
	 * обработка ошибок в том случае, если ошибка имеет код
	 */
	public void parseErrorsWithCode(JSONObject objResponse) {
		try {
			// Expects code and errorMessage at the top level: {"code":5,"errorMessage":"x"} yields
			// one RequestError(5, "x").
			int errorCode = objResponse.getInt(ERROR_CODE);
			String errorMessage = objResponse.getString(ERROR_MESSAGE);
			
			requestErrors = new ArrayList<RequestError>();
			requestErrors.add(new RequestError(errorCode, errorMessage));
			request.getOnRequestErrorListener().onRequestError(requestErrors);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
