/*
 * Shows a one-button notice that the word from argument "w" is invalid, with the word in upper
 * case.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import res.StringIds;

/**
 * Says that the word in argument "w" is not in the dictionary.
 */
public class InvalidWordDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments and the "w" entry must both be present; otherwise requireArguments or
        // toUpperCase throws.
        String word = requireArguments().getString("w");
        return new AlertDialog.Builder(requireActivity())
                .setMessage(getString(StringIds.invalidWordFormat, word.toUpperCase()))
                .setPositiveButton(StringIds.dialogOk, null)
                .create();
    }
}
