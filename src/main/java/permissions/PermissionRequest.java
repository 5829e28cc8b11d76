package permissions;

/** Asks for what a step of the Bluetooth setup needs and answers whether it is allowed. */
public interface PermissionRequest {

    interface PermissionCallback {
        /**
         * false when anything the step needs was refused.
         */
        void onResult(boolean isAllowed);
    }

    void request(PermissionCallback callback);
}
