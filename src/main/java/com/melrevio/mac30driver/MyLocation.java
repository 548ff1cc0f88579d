/*
 * Registers itself with each enabled location provider, GPS first and then network, and for every
 * fix sets DataService.isAcurate and passes the fix to DataService.updatePos. getLocation returns
 * whether any registration succeeded and stores the same value in DataService.locating.
 */
package com.melrevio.mac30driver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the GPS and network providers and hands each fix to DataService.updatePos, which
 * LocationService then posts to the server. DataService.locating stays true while it listens.
 */
public class MyLocation implements LocationListener {

    // A GPS fix this close (in metres) counts as accurate.
    static final float ACCURATE_METERS = 50;

    LocationManager lm;

    public boolean getLocation(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        boolean listening = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A permission or provider error skips just this provider, and the loop still tries
            // the other one.
            try {
                // A provider that is disabled now gets no listener, and onProviderEnabled does not
                // add one later.
                if (!lm.isProviderEnabled(provider)) continue;
                // Asks for updates at most every 5000 ms, with no minimum distance.
                lm.requestLocationUpdates(provider, 5000, 0, this);
                listening = true;
                Location last = lm.getLastKnownLocation(provider);
                // The last known fix is delivered at once, so a position exists before the first
                // update arrives.
                if (last != null) onLocationChanged(last);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        DataService.locating = listening;
        return listening;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only a GPS fix counts as accurate: a GPS fix at 30 m gives true, while a GPS fix at 80 m
        // or a network fix at 20 m gives false.
        DataService.isAcurate = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && location.hasAccuracy() && location.getAccuracy() <= ACCURATE_METERS;
        DataService.updatePos(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) DataService.isAcurate = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
