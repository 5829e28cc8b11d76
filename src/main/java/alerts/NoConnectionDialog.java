package alerts;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import res.StringIds;

/** The alert shown when online play is chosen without a network connection. */
public class NoConnectionDialog {

    /**
     * Only the static create is meant to be used.
     */
    private NoConnectionDialog() {
    }

    public static AlertDialog create(Context context) {
        // The OK button has no listener, so it just dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(StringIds.no_connection_title)
                .setMessage(StringIds.no_connection_message)
                .setPositiveButton(StringIds.online_ok, null)
                .create();
    }
}
