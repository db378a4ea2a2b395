package org.fendarel.satellite.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.fendarel.satellite.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registration field the server rejected.
 */
public class ValidationError {

	private static final String PARAMETER_NAME = "parameterName";
	private static final String ERROR_MESSAGE = "errorMessage";

	/**
	 * Client field name as the server sends it -> view id in fragment_registration.
	 */
	public static final Map<String, Integer> map;

	static {
		Map<String, Integer> fields = new HashMap<String, Integer>();
		fields.put("firstName", R.id.etFirstName);
		fields.put("lastName", R.id.etLastName);
		fields.put("email", R.id.etEmail);
		fields.put("factCountryIso3", R.id.tvCountry);
		fields.put("factRegionId", R.id.tvRegion);
		fields.put("factCity", R.id.etCity);
		fields.put("phone", R.id.etPhoneNumber);
		fields.put("birthDay", R.id.tvBirthday);
		fields.put("docNumber", R.id.etDocument);
		fields.put("password", R.id.etRegistrationPassword);
		map = Collections.unmodifiableMap(fields);
	}

	private String parameterName;
	private String errorMessage;

	public ValidationError(String parameterName, String errorMessage) {
		this.parameterName = parameterName;
		this.errorMessage = errorMessage;
	}

	public static ArrayList<ValidationError> parse(JSONArray jsonArray) {
		ArrayList<ValidationError> errors = new ArrayList<ValidationError>();
		try {
			for (int i = 0, length = jsonArray.length(); i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				errors.add(new ValidationError(jsonObject.getString(PARAMETER_NAME),
						jsonObject.getString(ERROR_MESSAGE)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errors;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
