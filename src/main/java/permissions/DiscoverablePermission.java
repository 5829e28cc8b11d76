package permissions;

import androidx.fragment.app.Fragment;

/**
 * Discoverability needs nothing more: ScanPermission has asked its permission, and the system's
 * discoverable request, which the caller starts next, asks the user itself.
 */
public class DiscoverablePermission implements PermissionRequest {

    public DiscoverablePermission(Fragment fragment) {
    }

    @Override
    public void request(PermissionCallback callback) {
        // Always answers allowed, synchronously, inside request.
        callback.onResult(true);
    }
}
