/*
 * Receives location and GPS status callbacks from the LocationManager and copies them into the
 * object returned by Globals.getGps. Each new location replaces the stored one, and each status
 * change recounts the satellites. The provider enabled, disabled and status callbacks only log or
 * do nothing.
 */
package pt.pritedor.unicorn.geo;

import android.app.Activity;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Globals;

public class UnicornLocationListener extends Activity implements LocationListener, GpsStatus.Listener {

    /**
     * Location has changed
     *
     * @param location location
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.w("Unicorn", "Location Changed to " + location);
        Globals.getGps().setLocation(location);

    }

    /**
     * A provider has been enabled by the user
     *
     * @param provider Name of the provider changed
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.w("Unicorn", "GPS Provider Enabled");
    }

    @Override
    public void onGpsStatusChanged(int event) {
        LocationManager locationManager = (LocationManager) UnicornApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Nothing is counted while both the GPS and network providers are off, so the counts
        // stored earlier stay.
        if (!gpsEnabled && !netEnabled)
            return;

        locationManager.getGpsStatus(null).getTimeToFirstFix();
        int satellites = 0;
        int satellitesInFix = 0;
        // Every listed satellite adds one to satellites, and each one marked as used in the fix
        // also adds one to satellitesInFix; with 8 listed and 5 used, 8 and 5 are stored.
        Iterator<GpsSatellite> it = locationManager.getGpsStatus(null).getSatellites().iterator();
        while(it.hasNext()){
          if(it.next().usedInFix()){
            satellitesInFix++;
          }
            satellites++;
        }

        Globals.getGps().setSattelites(satellites);
        Globals.getGps().setFix(satellitesInFix);

    }

    /**
     * Empty method
     */

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Empty method
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
