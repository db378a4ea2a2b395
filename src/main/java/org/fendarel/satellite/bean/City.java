/*
 * Builds the city list of one region by filtering a JSON array of all cities on each entry's
 * "Region_ID" field.
 */
package org.fendarel.satellite.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City extends BaseLocation {

	/**
	 * Reads the cities of the given region: "ID" and "Name".
	 */
	public static ArrayList<City> parse(JSONArray jsonArray, int regionId) throws JSONException {
		ArrayList<City> cities = new ArrayList<City>();
		for (int i = 0, length = jsonArray.length(); i < length; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// optInt reads a missing Region_ID as 0, so such an entry matches only when regionId
			// is 0; a missing ID or Name becomes 0 or an empty string.
			if (jsonObject.optInt("Region_ID") == regionId) {
				City city = new City();
				city.setId(jsonObject.optInt("ID"));
				city.setName(jsonObject.optString("Name"));
				cities.add(city);
			}
		}
		return cities;
	}
}
