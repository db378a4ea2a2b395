/*
 * Builds the regions of one country from a JSON array of all regions, keeping each region's
 * FxBank_ID beside its id and localized name.
 */
package org.fendarel.satellite.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region extends BaseLocation {

	/**
	 * This is 0 when the entry has no FxBank_ID, because optInt falls back to 0.
	 */
	private int fxBankId;

	/**
	 * Reads the regions of the given country: "ID", "FxBank_ID" and the name in the given
	 * language ("Name_" + lang).
	 */
	public static ArrayList<Region> parse(JSONArray jsonArray, String lang, int countryId) throws JSONException {
		ArrayList<Region> regions = new ArrayList<Region>();
		for (int i = 0, length = jsonArray.length(); i < length; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// Filtering uses the numeric Country_ID, not the ISO3 code; an entry without
			// Country_ID reads as 0 and is kept only when countryId is 0.
			if (jsonObject.optInt("Country_ID") == countryId) {
				Region region = new Region();
				region.setId(jsonObject.optInt("ID"));
				region.setFxBankId(jsonObject.optInt("FxBank_ID"));
				region.setName(jsonObject.optString("Name_" + lang));
				regions.add(region);
			}
		}
		return regions;
	}

	public int getFxBankId() {
		return fxBankId;
	}

	public void setFxBankId(int fxBankId) {
		this.fxBankId = fxBankId;
	}
}
