/*
 * Subclass screens call startLocation early and read the result later with getCurrentLocation,
 * when they build their form. The fix is stored only inside the permission callback, so until the
 * user grants the permission, or while every enabled provider lacks a cached fix,
 * getCurrentLocation keeps returning an empty array.
 */
package go.dev.newui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import go.dev.newui.utility.AppUtil;

import java.util.List;
import java.util.Locale;

/**
 * A screen that sends the user's place with its form: startLocation asks for the permission and
 * takes the last known fix; getCurrentLocation gives [place, latitude, longitude], or nothing
 * without a fix.
 */
public class NLocationBaseActivity extends BaseActivity {
    private Location location;

    @SuppressLint("MissingPermission")
    public void startLocation() {
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, () -> {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers. Each provider's cached fix is
            // compared by getTime and the newest is kept: a network fix at time 2000 replaces a
            // GPS fix at 1000. No fresh fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
            }
        });
    }

    public String[] getCurrentLocation() {
        if (location == null) return new String[0];
        String place = "";
        try {
            // Any exception from the lookup is only printed. place stays the empty string, and the
            // coordinates are still returned.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null)
                place = addresses.get(0).getLocality();
        } catch (Exception e) {
            AppUtil.printError(e);
        }
        return new String[]{place, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())};
    }
}
