/*
 * Models a request error either as a numeric code with a message or as a name with a message, and
 * turns lists of them into display text. The kind of a list's first element decides how the whole
 * list is rendered. processError maps a Volley failure to the HTTP error listener, choosing the
 * string resource by inspecting the exception's text.
 */
package org.fendarel.satellite.requests;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.fendarel.satellite.R;

public class RequestError {

	private String name;
	private String errorMsg;
	private int errorCode;
	/**
	 * True only for errors built with the code constructor; the named one leaves it false and
	 * errorCode 0.
	 */
	private boolean isCodeError;

	public static final String TIMEOUT = "com.android.volley.TimeoutError";
	public static final String SERVER_ERROR = "com.android.volley.ServerError";
	public static final String UNKNOWN_HOST = "java.net.UnknownHostException";
	public static final String NO_CONNECTION = "com.android.volley.NoConnectionError";

	public static final String ERROR_NAME_PATTERN = "%s: ";

	public RequestError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		isCodeError = true;
	}

	public RequestError(String name, String errorMsg) {
		this.name = name;
		this.errorMsg = errorMsg;
	}

	public boolean isCodeError() {
		return isCodeError;
	}

	public String getName() {
		return name;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public static void processError(VolleyError error,
			final Request.OnHttpErrorListener onHttpErrorListener) {
		// Stays 0 when no network response exists, as on a timeout.
		int statusCode = 0;
		if (error.networkResponse != null) {
			statusCode = error.networkResponse.statusCode;
		}

		// Timeout, server error, unknown host and no connection all share one message resource;
		// anything else gets the unknown error resource.
		if (RequestError.isNetworkError(error)) {
			onHttpErrorListener.onHttpError(statusCode,
					R.string.registration_auth_time_expired_error_msg);
			return;
		}

		onHttpErrorListener.onHttpError(statusCode, R.string.unknown_error);
	}

	public static String errorsToString(ArrayList<RequestError> errors,
			Context context) {
		// The list must be non-empty; mixed lists are rendered entirely as coded or entirely as
		// named, by the first element.
		RequestError item = errors.get(0);
		if (item.isCodeError) {
			return codeErrorToString(errors, context);
		}
		return namedErrorsToString(errors);
	}

	public static boolean isNetworkError(VolleyError error) {
		// String.valueOf turns a null message into "null", so the contains checks never throw; the
		// first two checks match the error's class name, which Throwable.toString puts first.
		String message = String.valueOf(error.getMessage());
		return String.valueOf(error).contains(TIMEOUT)
				|| String.valueOf(error).contains(SERVER_ERROR)
				|| message.contains(UNKNOWN_HOST)
				|| message.contains(NO_CONNECTION);
	}

	/**
	 * Joins entries with newlines and no trailing one; [(email, required), (null, bad)] gives
	 * "email: required\nbad".
	 */
	private static String namedErrorsToString(ArrayList<RequestError> errors) {
		StringBuilder sb = new StringBuilder();
		int len = errors.size();
		for (int i = 0; i < len; i++) {
			RequestError error = errors.get(i);
			String name = error.getName();
			String msg = error.getErrorMsg();
			if (!TextUtils.isEmpty(name)) {
				sb.append(String.format(ERROR_NAME_PATTERN, error.getName()));
			}
			sb.append(msg);
			if (i + 1 != len) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Renders only the first error: message, newline, the localized code label, then the code,
	 * e.g. "Denied\n" + label + "42".
	 */
	private static String codeErrorToString(ArrayList<RequestError> errors,
			Context context) {
		RequestError error = errors.get(0);
		int code = error.getErrorCode();
		String msg = error.getErrorMsg();

		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		sb.append("\n");
		sb.append(context.getString(R.string.errorMsgCode));
		sb.append(code);
		return sb.toString();
	}

	/**
	 * A zero code drops the prefix: (7, "x") gives "7: x", (0, "x") gives "x".
	 */
	public static String errorToString(int code, String msg) {
		StringBuilder sb = new StringBuilder();
		if (code != 0)
			sb.append(String.format(ERROR_NAME_PATTERN, code));
		sb.append(msg);
		return sb.toString();
	}

}
