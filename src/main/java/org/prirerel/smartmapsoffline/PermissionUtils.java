package org.prirerel.smartmapsoffline;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

public final class PermissionUtils {
    /**
     * buildPermissionState reads only these keys. A permission left out here counts as not
     * granted.
     */
    private static final String[] ALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /* Checks whether coarse or fine location permission is granted
     */

    public static boolean hasLocationPermission(Context context) {
        return checkPermissionState(context).getLocationGranted();
    }

    /* Checks whether storage permission is granted
     */

    public static boolean hasStoragePermission(Context context) {
        PermissionState permissionState = checkPermissionState(context);

        // From API 33 the system never grants it; the app's own Android/data folder needs none.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || permissionState.getStorageGranted();
    }

    /* Builds a permission state by checking the permission states of all relevant permissions.
     */

    private static PermissionState checkPermissionState(Context context) {
        Map<String, Boolean> permissionStates = new HashMap<>();

        for (String permission : ALL_PERMISSIONS) {
            // Before API 23 (M), permissions are granted at install, so every entry counts as
            // granted.
            boolean granted =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            permissionStates.put(permission, granted);
        }

        return buildPermissionState(permissionStates);
    }

    /* Builds a permission state from a Map with permission as key and Boolean (= granted or not)
     * as value.
     */

    private static PermissionState buildPermissionState(Map<String, Boolean> permissionStates) {
        boolean storageGranted = false;
        boolean locationGranted = false;

        // Storage stays false when the map has no entry for it.
        if (permissionStates.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            storageGranted = permissionStates.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Location counts as granted if either coarse or fine is granted.
        if (permissionStates.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            permissionStates.get(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationGranted = true;
        } else if (permissionStates.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) &&
                   permissionStates.get(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationGranted = true;
        }

        return new PermissionState(storageGranted, locationGranted);
    }

    /* Parses the necessary information (permission name + result) from the permission result arrays
     * and builds a PermissionState object from it.
     */

    public static PermissionState parsePermissionResults(String[] permissions, int[] grantResults) {
        // The two arrays are parallel. grantResults must be at least as long as permissions. An
        // interrupted request arrives as empty arrays, giving both false. For a duplicated
        // permission, the last result wins.
        Map<String, Boolean> permissionResults = new HashMap<>();

        for (int i = 0; i < permissions.length; i++) {
            permissionResults.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return buildPermissionState(permissionResults);
    }

    /* Requests permission to write to external storage.
     */

    public static void requestStoragePermission(Activity activity, int requestCode) {
        // The outcome arrives in the activity's onRequestPermissionsResult under requestCode and
        // can be read with parsePermissionResults.
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
    }

    /* Requests permission to find the users location.
     */

    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
    }
}
