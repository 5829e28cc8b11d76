/*
 * Asks whether to leave the game. Yes calls onGameCancelled on the target fragment, and No only
 * closes the dialog. If the target also implements OnShowListener, it is told when the dialog
 * appears.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import res.StringIds;

/**
 * Asks before leaving the game; the target ends it and hears when the dialog is shown.
 */
public class ExitDialog extends DialogFragment {

    public interface ExitListener {
        void onGameCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setMessage(StringIds.exitQuestion)
                .setPositiveButton(StringIds.exitYes, new DialogInterface.OnClickListener() {
                    // The target fragment must implement ExitListener for this cast to succeed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ExitListener) getTargetFragment()).onGameCancelled();
                    }
                })
                .setNegativeButton(StringIds.exitNo, null)
                .create();

        // The show listener is attached only if the target implements it, so other targets still
        // work without it.
        Fragment target = getTargetFragment();
        if (target instanceof DialogInterface.OnShowListener) {
            dialog.setOnShowListener((DialogInterface.OnShowListener) target);
        }
        return dialog;
    }
}
