/*
 * Runs once per process when the application object is created, initialising preferences, then
 * tracking, then writing the bundled locations file, in that fixed order.
 */
package org.fendarel.satellite;

import android.app.Application;

import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.network.LocationManager;
import org.fendarel.satellite.utils.AppPreferences;

/**
 * Sets up preferences, tracking and the bundled location file before any activity, service or
 * receiver runs.
 */
public class SatelliteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences.init(this);
		TrackerManager.init(this);
		LocationManager.saveLocationsFile(this);
	}
}
