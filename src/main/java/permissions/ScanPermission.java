package permissions;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.Map;

import helpers.PermissionChecker;

/**
 * Asks the Bluetooth runtime permissions through the fragment; answers at once when they are
 * already granted. Must be made before the fragment is started.
 */
public class ScanPermission implements PermissionRequest {

    private final Fragment fragment;
    private final PermissionChecker checker = new PermissionChecker();
    private final ActivityResultLauncher<String[]> launcher;
    private PermissionCallback callback;

    public ScanPermission(Fragment fragment) {
        this.fragment = fragment;
        // The launcher is registered in the constructor, because registration is only allowed
        // before the fragment is started.
        launcher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // An interrupted request gives an empty result, which is not allowed.
                        boolean isAllowed = !result.isEmpty() && !result.containsValue(false);
                        // The callback is cleared before the call, so a new request from inside
                        // onResult keeps its own callback. A result with no pending callback is
                        // dropped.
                        PermissionCallback pending = callback;
                        callback = null;
                        if (pending != null) {
                            pending.onResult(isAllowed);
                        }
                    }
                });
    }

    @Override
    public void request(PermissionCallback callback) {
        // When already granted, the answer comes at once and no callback is stored.
        if (checker.hasPermissions(fragment.requireContext())) {
            callback.onResult(true);
        } else {
            // Only one callback is pending. A second request before the result replaces the first.
            this.callback = callback;
            launcher.launch(checker.getPermissions());
        }
    }
}
