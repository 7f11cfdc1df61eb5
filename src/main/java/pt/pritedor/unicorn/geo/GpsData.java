/*
 * Mutable holder for a location, a satellite count and a fix count; init resets the location to
 * null and both counts to zero.
 */
package pt.pritedor.unicorn.geo;

import android.location.Location;

public class GpsData {

    private Location location;
    private int sattelites;
    private int fix;

    public void init (){
        location = null;
        fix = 0;
        sattelites = 0;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getSattelites() {
        return sattelites;
    }

    public void setSattelites(int sattelites) {
        this.sattelites = sattelites;
    }

    public int getFix() {
        return fix;
    }

    public void setFix(int fix) {
        this.fix = fix;
    }
}
