/*
 * Turns a JSON array of countries into Country objects, one per entry in array order, naming each
 * in the language chosen by the lang suffix.
 */
package org.fendarel.satellite.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country extends BaseLocation {

	private String iso3;
	/**
	 * parse never sets this, so it stays false unless setHasRegions is called after parsing.
	 */
	private boolean hasRegions;

	/**
	 * Reads "ID", "ISO3" and the name in the given language ("Name_" + lang) of every entry.
	 */
	public static ArrayList<Country> parse(JSONArray jsonArray, String lang) throws JSONException {
		ArrayList<Country> countries = new ArrayList<Country>();
		for (int i = 0, length = jsonArray.length(); i < length; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Country country = new Country();
			country.setId(jsonObject.optInt("ID"));
			country.setIso3(jsonObject.optString("ISO3"));
			// With lang "eng" the key read is "Name_eng"; if that key is missing the name is
			// empty, and the country then counts as not chosen only if its ID was also 0.
			country.setName(jsonObject.optString("Name_" + lang));
			countries.add(country);
		}
		return countries;
	}

	public String getIso3() {
		return iso3;
	}

	public void setIso3(String iso3) {
		this.iso3 = iso3;
	}

	public boolean hasRegions() {
		return hasRegions;
	}

	public void setHasRegions(boolean hasRegions) {
		this.hasRegions = hasRegions;
	}
}
