package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import res.LayoutIds;

/**
 * Wait dialog with a progress text, shown under tag "p" while words load.
 */
public class InfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No buttons: only close() or back ends it.
        return new AlertDialog.Builder(requireActivity())
                .setView(LayoutIds.dialog_info)
                .create();
    }

    // Dismisses the dialog and tells the target fragment, if it listens for dismissal.
    public void close() {
        // Taken before dismiss, so the listener gets the dialog that was shown.
        Dialog dialog = getDialog();
        Fragment target = getTargetFragment();
        dismiss();
        // The dialog's own dismiss listener is this fragment, so the target is told here by hand.
        if (target instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) target).onDismiss(dialog);
        }
    }
}
