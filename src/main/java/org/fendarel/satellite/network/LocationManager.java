/*
 * Serves country, region and city lists from one JSON document stored as a file in the app's
 * internal files directory. saveLocationsFile seeds that file from the bundled asset when it is
 * absent, then records the file's embedded timestamp in preferences. downloadFile replaces the
 * file with the server copy. Every query goes through getLocationsArray, which reads and parses
 * the whole file again and picks the array for one location type, so each query reflects the file
 * as it is on disk at that moment. Results are then sorted by name.
 */
package org.fendarel.satellite.network;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.fendarel.satellite.bean.BaseLocation;
import org.fendarel.satellite.bean.City;
import org.fendarel.satellite.bean.Country;
import org.fendarel.satellite.bean.Region;
import org.fendarel.satellite.debug.L;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationManager {
	
	public static final String URL = "https://reference.forexapp.example/CountriesRegionsCities.json";
    public static final String FILE_NAME = "countriesRegionsCities.txt";
	private static final String COUNTRIES = "Countries";
	private static final String REGIONS = "Regions";
	private static final String CITIES = "Cities";
	private static final String TIMESTAMP = "timestamp";
	
	/*
	 * загрухка файла локаций с сервера
	 */
	public static boolean downloadFile(Context context) {
		boolean fileDownloaded = false;
		try {
			// Writes straight over the stored file; a malformed URL is only logged, and the method
			// reports false.
			fileDownloaded = NetworkUtils.downloadFile(new File(context.getFilesDir(), FILE_NAME), URL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return fileDownloaded;
	}
	
	/*
	 * получение списка стран
	 * в качестве параметра принимается язык локали
	 */
	public static ArrayList<Country> getCountries(Context context, String lang) {
		// Stays null when reading, parsing or sorting fails, so callers get null rather than an
		// empty list; getCities differs by starting from an empty list.
		ArrayList<Country> countriesList = null;
		try {
			JSONArray jsonArray = getLocationsArray(context, COUNTRIES);
			countriesList = Country.parse(jsonArray, lang);
			sortLocationList(countriesList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return countriesList;
	}

	/*
	 * получение списка регионов
	 * в качестве параметра принимается язык локали и ID страны, регионы которой нужно получить
	 */
	public static ArrayList<Region> getRegions(Context context, String lang, int countryId) {
		ArrayList<Region> regionList = null;
		try {
			JSONArray jsonArray = getLocationsArray(context, REGIONS);
			regionList = Region.parse(jsonArray, lang, countryId);
			sortLocationList(regionList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regionList;
	}
	
	
	/*
	 * получение списка городов
	 * в качестве параметра ID региона, города которого нужно получить
	 */
	public static ArrayList<City> getCities(Context context, int regionId) {
		// Starts empty, so a failed read or parse still returns a list that the sort below can
		// handle.
		ArrayList<City> citiesList = new ArrayList<City>();
		try {
			JSONArray jsonArray = getLocationsArray(context, CITIES);
			citiesList = City.parse(jsonArray, regionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sortLocationList(citiesList);
		return citiesList;
	}
	
	/*
	 * проверка наличия регионов у страны
	 */
	public static boolean containsRegions(Context context, int countryId) {
		try {
			JSONArray jsonArray = getLocationsArray(context, REGIONS);
			for (int i = 0, length = jsonArray.length(); i < length; i++) {
				// optInt yields 0 when Country_ID is absent or not a number, so countryId 0
				// matches any such region. If the file can't be read, the array is null, length()
				// throws, and the catch leads to false.
				if (countryId == jsonArray.getJSONObject(i).optInt("Country_ID")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sorts in place by name with String.compareTo, which is case-sensitive and compares UTF-16
	 * code units without regard to locale. For example, "Zambia" sorts before "albania". Every
	 * element must be a BaseLocation, or the comparator's cast fails.
	 */
	private static void sortLocationList(List list) {
		Collections.sort(list, new Comparator<BaseLocation>() {
			@Override
			public int compare(BaseLocation location1, BaseLocation location2) {
				return location1.getName().compareTo(location2.getName());
			}
		});
	}
	
	private static JSONArray getLocationsArray(Context context, String type) {
		JSONArray jsonArray = null;
		try {
			// Re-reads and parses the whole file on each call; on any failure the message is
			// logged and null is returned for the caller to handle.
			jsonArray = new JSONObject(Util.fileToString(context, FILE_NAME)).getJSONArray(type);
		} catch (Exception exception) {
			L.e(LocationManager.class, (exception.getMessage()));
		}
		return jsonArray;
	}
	
	public static void saveLocationsFile(Context context) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		// Copies the bundled asset only when no file is there yet, so an existing file, including
		// a downloaded one, is kept and its timestamp isn't re-saved.
		if(!file.exists()) {
			Util.saveFileFromAssetsToPhone(context, FILE_NAME, file);
			
			// Must follow the copy, because the timestamp is read from the file just written.
			saveTimeStamp(context);
		}
	}
	
	private static void saveTimeStamp(Context context) {
		String timestamp = getTimeStamp(context);
		// Stores the file's own timestamp field under loc_file_last_modified; null is stored if
		// the file couldn't be read or lacks the field.
		AppPreferences.getInstance().setString("loc_file_last_modified", timestamp);
	}
	
	public static String getTimeStamp(Context context) {
		String timestamp = null;
		try {
			timestamp = new JSONObject(Util.fileToString(context, FILE_NAME)).getString(TIMESTAMP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}
	
	public static String getLastModifiedUrl() {
		// Asks the server for the Last-Modified header of the same URL that downloadFile fetches,
		// formatted by java.sql.Timestamp; a missing header gives 0, the epoch shown in local
		// time.
		return NetworkUtils.getURLLastModified(LocationManager.URL);
	}

}
