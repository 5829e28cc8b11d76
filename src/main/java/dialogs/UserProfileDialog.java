/*
 * Builds a one-button notice that the login was refused, naming the user when one is given.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import res.StringIds;

/** Tells the user (argument "u_l", may be null) that the server refused the login. */
public class UserProfileDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments and a missing "u_l" both lead to the general message without a name.
        String username = getArguments() == null ? null : getArguments().getString("u_l");
        String message = username == null ? getString(StringIds.login_refused_message)
                : getString(StringIds.login_refused_user, username);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.login_refused_title)
                .setMessage(message)
                .setPositiveButton(StringIds.online_ok, null)
                .create();
    }
}
