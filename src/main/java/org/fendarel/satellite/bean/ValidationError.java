/*
 * Turns the server's list of rejected registration fields into objects, and maps each server field
 * name to the registration view that shows its message.
 */
package org.fendarel.satellite.bean;

import java.util.ArrayList;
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
	public static final Map<String, Integer> map = new HashMap<String, Integer>();

	static {
		// A server field name missing from this table makes map.get return null, so that error has
		// no view to attach to.
		map.put("firstName", R.id.etFirstName);
		map.put("lastName", R.id.etLastName);
		map.put("email", R.id.etEmail);
		map.put("factCountryIso3", R.id.tvCountry);
		map.put("factRegionId", R.id.tvRegion);
		map.put("factCity", R.id.etCity);
		map.put("phone", R.id.etPhoneNumber);
		map.put("birthDay", R.id.tvBirthday);
		map.put("docNumber", R.id.etDocument);
		map.put("password", R.id.etRegistrationPassword);
	}

	private String parameterName;
	private String errorMessage;

	public ValidationError(String parameterName, String errorMessage) {
		this.parameterName = parameterName;
		this.errorMessage = errorMessage;
	}

	/**
	 * Both keys are read with getString, which throws when either is missing; the catch then ends
	 * the loop, so the errors parsed before the bad entry are returned and the later ones are
	 * dropped.
	 */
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
