package helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The permissions of the Bluetooth game: listing and connecting to bonded devices and making this
 * one discoverable. No discovery is done, so no location permission is needed.
 */
public class PermissionChecker {

    /**
     * API 31 (S) replaced BLUETOOTH and BLUETOOTH_ADMIN with runtime permissions, so each branch
     * lists only what that API level knows.
     */
    public String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The scan mode needs SCAN, sockets and names CONNECT, discoverability ADVERTISE.
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        // Install-time permissions before API 31.
        return new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        };
    }

    /**
     * True only when every permission from getPermissions is granted. A single missing one gives
     * false.
     */
    public boolean hasPermissions(Context context) {
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
