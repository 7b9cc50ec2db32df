/*
 * Holds two static helpers: one maps a 0–1 fraction to a text paint's 0–255 alpha, and the other
 * builds a START intent for MeshForegroundService and launches it only after reading the
 * background preference and checking permissions through PermissionHelper. The two helpers share
 * no state. The service helper depends on PreferencesHolder.prefs being set before it is called.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import com.alritix.android.service.MeshForegroundService;

/**
 * Starts the mesh foreground service when background mode is enabled
 * and the required permissions are granted.
 *
 * On API 31+ the Bluetooth advertise, connect and scan permissions are required.
 * On lower API levels fine or coarse location permission is sufficient.
 */
public abstract class ForegroundServiceHelper {

    /**
     * Clamps fraction into 0..1 and scales it by 255: 0.5 gives round(127.5) = 128, -2 gives 0,
     * and 3 gives 255. NaN leaves the paint's alpha untouched.
     */
    public static final void applyAlpha(final TextPaint textPaint, final float fraction) {
        if (!Float.isNaN(fraction)) {
            final int alpha = Math.round(255 *
                    (fraction < 0f ? 0f : (fraction <= 1f ? fraction : 1f)));

            textPaint.setAlpha(alpha);
        }
    }

    public static void startForegroundServiceIfAllowed(Context context) {
        // The intent is built before any check but is used only when the service is started.
        final Intent intent = new Intent(context, MeshForegroundService.class).setAction("com.alritix.android.service.START");

        final SharedPreferences prefs = PreferencesHolder.prefs;

        // A missing key counts as enabled.
        final boolean backgroundEnabled = prefs.getBoolean("background_enabled", true);

        boolean shouldStart = false;
        if (backgroundEnabled) {
            if (Build.VERSION.SDK_INT >= 31) {
                // All three Bluetooth permissions must be granted, and any one missing keeps
                // shouldStart false.
                shouldStart =
                        PermissionHelper.checkPermission(context, android.Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                        && PermissionHelper.checkPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                        && PermissionHelper.checkPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            } else {
                // Either location permission alone is enough below API 31.
                final boolean hasForegroundLocation =
                        PermissionHelper.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                PermissionHelper.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                shouldStart = hasForegroundLocation;
            }
        }

        if (shouldStart) {
            context.startForegroundService(intent);
        } else {
            // shouldStart is always false in this branch, so the logged flag always reads false.
            Log.i("MeshForegroundService", "Not starting service on API>=26 (shouldStartForeground=" + shouldStart + ")");
        }
    }

}
