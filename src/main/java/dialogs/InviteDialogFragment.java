package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import data.store.AuthorizationStore;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * The invitation between the user and one other player (argument "u_l"): shows whether the other
 * has accepted, and lets the user accept or revoke. Argument "r_P_N" lists who has accepted so far
 * (the user's own name among them once the user has). The target fragment hears the choice.
 */
public class InviteDialogFragment extends DialogFragment {

    /** Told of the user's choice in the dialog. */
    public interface InviteDialogListener {
        void onInviteSent(String username);

        void onInviteRevoked(String username);
    }

    /** Told when the user closes the dialog without a choice, which withdraws the invitation. */
    public interface InviteDialogCallback {
        void onInviteRevoked(String username);
    }

    /**
     * The other player's name, not the user's.
     */
    private String username;
    private List<String> accepted;
    private TextView statusView;
    private Button acceptButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        username = args.getString("u_l");
        // A fresh list, so later adds never change the list kept in the arguments.
        accepted = new ArrayList<>();
        List<String> pending = args.getStringArrayList("r_P_N");
        if (pending != null) {
            accepted.addAll(pending);
        }

        View view = LayoutInflater.from(requireActivity()).inflate(LayoutIds.dialog_invite, null);
        statusView = (TextView) view.findViewById(ViewIds.invite_status);
        acceptButton = (Button) view.findViewById(ViewIds.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added before the views update, so the button is disabled at once and cannot add
                // the name twice.
                accepted.add(ownName());
                updateViews();
                ((InviteDialogListener) getTargetFragment()).onInviteSent(username);
            }
        });
        // Revoking neither changes the accepted list nor closes the dialog; the target decides.
        view.findViewById(ViewIds.revoke_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InviteDialogListener) getTargetFragment()).onInviteRevoked(username);
            }
        });
        updateViews();

        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(StringIds.invite_title, username))
                .setView(view)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called only for back or an outside touch, not for dismiss(). The target must also
        // implement InviteDialogCallback.
        super.onCancel(dialog);
        ((InviteDialogCallback) getTargetFragment()).onInviteRevoked(username);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views gone, addInvitee and updateViews still record names but skip the views.
        statusView = null;
        acceptButton = null;
    }

    /** Notes that the other player has accepted. */
    public void addInvitee(String name) {
        // The list is still null if this runs before onCreateDialog.
        if (accepted == null) {
            accepted = new ArrayList<>();
        }
        accepted.add(name);
        updateViews();
    }

    private String ownName() {
        return AuthorizationStore.getInstance(requireActivity()).getToken();
    }

    private void updateViews() {
        if (statusView == null) {
            return;
        }
        // Only presence counts, so a name added twice changes nothing.
        boolean otherAccepted = accepted.contains(username);
        statusView.setText(getString(otherAccepted ? StringIds.invite_other_ready
                : StringIds.invite_waiting, username));
        // The user's own entry is the stored token, so the button stays off once that token is in
        // the list.
        acceptButton.setEnabled(!accepted.contains(ownName()));
    }
}
