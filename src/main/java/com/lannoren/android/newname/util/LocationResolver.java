/*
 * Wraps the system LocationManager in a single shared instance. The instance picks GPS if it is
 * enabled, otherwise network, and throws NoSuchProviderException when neither is enabled. Two
 * listeners, keyed UPDATE_ONCE and UPDATE_PERIODACLLY, serve the request methods. Each request
 * removes both listeners, stores the ResultReceiver, reads the last known location into
 * locationCache and registers one listener. Each fix the listeners receive replaces locationCache
 * and is sent to the stored receiver as LOCATION_UPDATED under KEY_LOCATION, and the once listener
 * unregisters itself after its first fix.
 */
package com.lannoren.android.newname.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;

public class LocationResolver {
    /**
     * The result code and bundle key that every fix is sent with to the stored ResultReceiver.
     */
    public static final int LOCATION_UPDATED = 1001;
    public static final String KEY_LOCATION = "location";

    protected static final String TAG = "LocationResolver";
    /**
     * Created lazily by getInstance without synchronization, and shared by every later caller.
     */
    private static LocationResolver instance;
    private final LocationManager manager;
    private final SparseArray<LocationListener> listeners;

    private Location locationCache;
    private String provider;
    private ResultReceiver onLocationUpdate;
    private boolean gpsEnabled, networkEnabled;

    /**
     * An Activity or Service is swapped for its application context before it is kept. The context
     * is used only while no instance exists, so later calls ignore it. If the constructor throws,
     * instance stays null and the next call tries again.
     */
    public static LocationResolver getInstance(Context context) throws NoSuchProviderException {
        Context c = context;
        if (context instanceof Activity || context instanceof Service) {
            c = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new LocationResolver(c);
        }
        return instance;
    }

    public LocationManager getManager() {
        return manager;
    }

    private LocationResolver(Context context) throws NoSuchProviderException {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Runs before the listeners are built; if it throws, the constructor fails and no instance
        // is stored.
        testAvaliableProviders();
        listeners = new SparseArray<LocationListener>(2);
        listeners.append(MyLocationListener.UPDATE_ONCE, new MyLocationListener(MyLocationListener.UPDATE_ONCE));
        listeners.append(MyLocationListener.UPDATE_PERIODACLLY,
                new MyLocationListener(MyLocationListener.UPDATE_PERIODACLLY));
    }

    /**
     * Returns null when no provider is selected; otherwise it returns the provider's last known
     * fix, which may itself be null, and also stores it in locationCache.
     */
    public Location getLastLocation() {
        if (provider == null)
            return null;
        locationCache = manager.getLastKnownLocation(provider);
        return locationCache;
    }

    public Location getLocationAndUpdate(ResultReceiver onLocationUpdate) throws InvalidAlgorithmParameterException {
        return getLocationAndUpdate(onLocationUpdate, provider);
    }

    /**
     * An explicit provider overrides the selected one for this call only. The request asks for at
     * least 100 ms and 5 m between fixes, and the once listener removes itself after the first
     * fix.
     */
    public Location getLocationAndUpdate(ResultReceiver onLocationUpdate, String provider)
            throws InvalidAlgorithmParameterException {
        if (provider == null)
            throw new InvalidAlgorithmParameterException("Specify location provider");
        // Removing both listeners first keeps only one request mode active; the new receiver
        // replaces the old one, which then gets no more fixes.
        stopLocationUpdates();
        this.onLocationUpdate = onLocationUpdate;
        locationCache = manager.getLastKnownLocation(provider);
        manager.requestLocationUpdates(provider, 100, 5, listeners.get(MyLocationListener.UPDATE_ONCE));
        return locationCache;
    }

    /**
     * Returns null without registering when no provider is selected; updateInterval is the minimum
     * time in milliseconds between periodic fixes.
     */
    public Location getLocationAndStartUpdate(ResultReceiver onLocationUpdate, int updateInterval) {
        if (provider == null)
            return null;
        stopLocationUpdates();
        this.onLocationUpdate = onLocationUpdate;
        locationCache = manager.getLastKnownLocation(provider);
        manager.requestLocationUpdates(provider, updateInterval, 5,
                listeners.get(MyLocationListener.UPDATE_PERIODACLLY));
        if (locationCache == null) { // no known fix yet, so also ask the
            // network location service once
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5,
                    listeners.get(MyLocationListener.UPDATE_ONCE));
        }
        return locationCache;
    }

    /**
     * Unregisters both listeners; the stored receiver is kept.
     */
    public void stopLocationUpdates() {
        for (int i = 0; i < listeners.size(); i++) {
            manager.removeUpdates(listeners.valueAt(i));
        }
    }

    /**
     * Reads both providers' enabled state again from LocationManager and reselects. When neither
     * is enabled, provider becomes null and the exception propagates, after which getLastLocation
     * and getLocationAndStartUpdate return null.
     */
    public void testAvaliableProviders() throws NoSuchProviderException {
        gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        updateSelectedProvider();
    }

    /**
     * GPS is preferred over network whenever both are enabled.
     */
    private void updateSelectedProvider() throws NoSuchProviderException {
        if (gpsEnabled) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (networkEnabled) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            provider = null;
            throw new NoSuchProviderException("No enabled provider found");
        }
        Log.d(TAG, "Location provider: " + provider);
    }

    /**
     * A non-static inner class, so it writes the resolver's locationCache and provider flags
     * directly.
     */
    private class MyLocationListener implements LocationListener {
        public static final int UPDATE_ONCE = 1;
        public static final int UPDATE_PERIODACLLY = 2;

        private final int updateFlag;

        public MyLocationListener(int updateFlag) {
            this.updateFlag = updateFlag;
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Location changed on " + provider);
            // The fix goes to the receiver stored by the most recent request method.
            locationCache = location;
            Bundle b = new Bundle();
            b.putParcelable(KEY_LOCATION, locationCache);
            onLocationUpdate.send(LOCATION_UPDATED, b);
            Log.i(TAG, "new location: lat = " + locationCache.getLatitude() + ", lon = "
                    + locationCache.getLongitude());

            /*
             * when you register/request for updates in update once mode, you should
             * remove the updates when you're done
             */
            if (updateFlag == UPDATE_ONCE)
                manager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Only the flag changes; the selected provider stays as it is until
            // testAvaliableProviders runs.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                gpsEnabled = true;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                networkEnabled = true;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                gpsEnabled = false;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                networkEnabled = false;
            }
        }
    }
}
