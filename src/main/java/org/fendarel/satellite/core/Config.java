package org.fendarel.satellite.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Config {

	/**
	 * ISO3 language -> index into the requests_language and location_language arrays.
	 */
	public static final Map<String, Integer> LANGUAGE_MAP;

	static {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("rus", 0);
		map.put("eng", 1);
		LANGUAGE_MAP = Collections.unmodifiableMap(map);
	}
}
