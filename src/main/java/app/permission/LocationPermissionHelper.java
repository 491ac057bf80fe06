package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationPermissionHelper {

    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Returns true only when the check of ACCESS_FINE_LOCATION yields PERMISSION_GRANTED.
     * Otherwise it passes both permissions with request code 2 to ActivityCompat.requestPermissions and returns false.
     */
    public static boolean ensureLocationPermission(Activity activity) {
        int perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, locationPermissions, 2);
            return false;
        }
        return true;
    }
}
