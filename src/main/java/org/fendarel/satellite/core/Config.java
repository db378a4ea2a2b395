/*
 * Static settings shared across the application.
 */
package org.fendarel.satellite.core;

import java.util.HashMap;
import java.util.Map;

public class Config {

    /**
     * ISO3 language -> index into the requests_language and location_language arrays.
     */
    public static final Map<String, Integer> LANGUAGE_MAP = new HashMap<String, Integer>();

    static {
        // A new language needs an entry at its index in both arrays.
        LANGUAGE_MAP.put("rus", 0);
        LANGUAGE_MAP.put("eng", 1);
    }
}
