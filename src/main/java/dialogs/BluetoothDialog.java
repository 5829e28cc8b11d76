/*
 * Shows a dialog explaining why the Bluetooth game needs permissions. Its positive button calls
 * onConfirmed on the target fragment, and its negative button only closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import res.StringIds;

/**
 * Explains why the Bluetooth game needs the permissions; confirming tells the target to go on.
 */
public class BluetoothDialog extends DialogFragment {

    public interface Callback {
        void onConfirmed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.bluetooth_permission_title)
                .setMessage(StringIds.bluetooth_permission_message)
                .setPositiveButton(StringIds.bluetooth_continue,
                        new DialogInterface.OnClickListener() {
                            // The target fragment must implement Callback, or this cast throws
                            // when the button is pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Callback) getTargetFragment()).onConfirmed();
                            }
                        })
                .setNegativeButton(StringIds.bluetooth_cancel, null)
                .create();
    }
}
