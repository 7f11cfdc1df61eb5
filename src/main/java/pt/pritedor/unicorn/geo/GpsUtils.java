/*
 * Static helpers that register or remove one shared UnicornLocationListener with the system
 * LocationManager, and poll for a position. The listener field acts as the running flag: startGps
 * does nothing while it is set, and stopGps does nothing while it is null, so repeated calls never
 * register twice. The "gps_mode" preference, default false, decides the choice in setupGps and in
 * the two conditional variants.
 */
package pt.pritedor.unicorn.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import pt.pritedor.unicorn.globals.Globals;

public class GpsUtils {

    private static Location lastLocation;
    private static UnicornLocationListener locationListener;

    public static Location getCurrentPosition(){
        // Polls Globals.getLocation up to 10 times and sleeps 5 seconds after each null, so it can
        // block the calling thread for about 50 seconds; it returns null if nothing arrived. The
        // local variable shadows the static field of the same name.
        Location lastLocation = null;
        for (int i = 0 ; i < 10; i++) {
            lastLocation = Globals.getLocation();
            Log.w("Unicorn", "Testing Position=" + i);
            if (lastLocation != null)
                break;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return lastLocation;
    }

    public static void setupGps(Context ctx) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean gps_mode = settings.getBoolean("gps_mode", false);
        Log.w("Unicorn", "gps_mode=" + gps_mode);
        if (gps_mode)
            startGps(ctx);
        else
            stopGps(ctx);
    }

    public static void startGps(Context ctx) {
        if (locationListener != null)
            return;

        locationListener = new UnicornLocationListener();

        // The GPS and network providers both report to the same listener every 2 seconds with no
        // minimum distance; if any registration throws, the field is cleared so that a later
        // startGps tries again.
        try {
            LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, locationListener);

            locationManager.addGpsStatusListener(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
            locationListener = null;
        }
    }

    public static void stopGps(Context ctx) {
        Log.w("WAY", "stop=" + locationListener);
        if (locationListener == null)
            return;

        LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(locationListener);

        locationListener = null;

    }

    /**
     * Starts tracking only when "gps_mode" is off, the reverse of setupGps; stopGpsIf applies the
     * same test for stopping.
     */
    public static void startGpsIf(Context ctx) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!settings.getBoolean("gps_mode", false)) {
            startGps(ctx);
        }
    }

    public static void stopGpsIf(Context ctx) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!settings.getBoolean("gps_mode", false)) {
            stopGps(ctx);
        }
    }
}
