/*
 * One instance per MainActivity; clear swaps in a new Location, so references taken earlier from
 * getLocation keep the old picks.
 */
package org.fendarel.satellite.core;

import org.fendarel.satellite.bean.Location;

/**
 * State shared by the screens of one MainActivity: the location picked during client
 * registration.
 */
public class DataHolder {

    private Location location = new Location();

    public Location getLocation() {
        return location;
    }

    public void clear() {
        location = new Location();
    }
}
