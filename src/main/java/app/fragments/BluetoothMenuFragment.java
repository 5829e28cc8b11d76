/*
 * Main game menu that sends each button to another screen through MainActivity.showFragment, and
 * runs a chain of permission steps for Bluetooth. onViewCreated sets up the activity, the
 * Bluetooth adapter and both permission helpers before any click can arrive, and hides buttons
 * whose action is unavailable. A Bluetooth click goes straight to onConfirmed when
 * PermissionChecker passes. Otherwise it first shows BluetoothDialog, whose Callback leads back to
 * onConfirmed. From there the scan permission comes first, then discoverability, and the chain
 * ends in PermissionDialog.
 */
package app.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.imdev.balda.MainActivity;

import alerts.NoConnectionDialog;
import chat.invite.FriendsFragment;
import data.store.AuthorizationStore;
import data.store.GameRecordStore;
import dialogs.BluetoothDialog;
import dialogs.PermissionDialog;
import game.model.GameRecord;
import helpers.PermissionChecker;
import network.ConnectionStatus;
import permissions.DiscoverablePermission;
import permissions.PermissionRequest;
import permissions.ScanPermission;
import res.LayoutIds;
import res.ViewIds;

public class BluetoothMenuFragment extends Fragment implements View.OnClickListener,
        BluetoothDialog.Callback {

    /**
     * Set in onViewCreated, not in onCreateView; onClick relies on it being assigned.
     */
    private MainActivity activity;
    /**
     * These screens are created on first use and kept, so later clicks show the same instance
     * again.
     */
    private FriendsFragment friendsFragment;
    private MenuFragment menuFragment;
    private View bluetoothButton, continueButton;
    private GameSettingsFragment settingsFragment;
    private ScanPermission scanPermission;
    private BluetoothAdapter bluetoothAdapter;
    private DiscoverablePermission discoverablePermission;

    private void showPermissionDialog() {
        new PermissionDialog().show(getParentFragmentManager(), null);
    }

    @Override
    public void onConfirmed() {
        // Nothing else happens unless the scan permission is granted. If the adapter is already
        // connectable and discoverable, the system discoverability prompt is skipped and
        // PermissionDialog opens directly.
        scanPermission.request(new PermissionRequest.PermissionCallback() {
            @Override
            public void onResult(boolean isAllowed) {
                if (isAllowed) {
                    if (bluetoothAdapter.getScanMode() == BluetoothAdapter
                            .SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        showPermissionDialog();
                    } else {
                        discoverablePermission.request(new PermissionRequest.PermissionCallback() {
                            @Override
                            public void onResult(boolean isAllowed) {
                                if (isAllowed) {
                                    String action = BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE;
                                    Intent intent = new Intent(action);
                                    // Request code 1 is not checked in onActivityResult, so any
                                    // result delivered to this fragment is treated as the answer
                                    // to this prompt.
                                    startActivityForResult(intent, 1);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the discoverability prompt, Android reports acceptance as a result code equal to the
        // granted duration in seconds rather than RESULT_OK, so only RESULT_CANCELED counts as
        // refusal.
        if (resultCode != Activity.RESULT_CANCELED) {
            showPermissionDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_bluetooth_menu, container, false);

        view.findViewById(ViewIds.online_button).setOnClickListener(this);
        view.findViewById(ViewIds.new_game_button).setOnClickListener(this);
        continueButton = view.findViewById(ViewIds.continue_button);
        continueButton.setOnClickListener(this);
        bluetoothButton = view.findViewById(ViewIds.bluetooth_button);
        bluetoothButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The variable stays null for the Bluetooth branch, an offline online click or an unknown
        // id, and then nothing is shown.
        Fragment fragment = null;
        String tag = null;

        if (id == ViewIds.online_button) {

            ConnectionStatus status = ConnectionStatus.getInstance(activity);
            if (status.isConnected()) {
                AuthorizationStore store = AuthorizationStore.getInstance(activity);
                // Without a stored token the online button leads to MenuFragment; with one, it
                // leads to FriendsFragment.
                if (store.getToken() == null) {
                    if (menuFragment == null) {
                        menuFragment = new MenuFragment();
                    }
                    fragment = menuFragment;
                } else {
                    if (friendsFragment == null) {
                        friendsFragment = new FriendsFragment();
                    }
                    fragment = friendsFragment;
                }
            } else {
                NoConnectionDialog.create(activity).show();
            }

        } else if (id == ViewIds.new_game_button) {

            if (settingsFragment == null) {
                settingsFragment = new GameSettingsFragment();
            }
            fragment = settingsFragment;

        } else if (id == ViewIds.continue_button) {

            // A fresh GameFragment is created on each click and tagged "g", the same tag
            // GameSettingsFragment uses when it starts a new game.
            fragment = new GameFragment();
            tag = "g";

        } else if (id == ViewIds.bluetooth_button) {

            PermissionChecker checker = new PermissionChecker();
            if (checker.hasPermissions(activity)) {
                onConfirmed();
            } else {
                BluetoothDialog dialog = new BluetoothDialog();
                // The target fragment lets the dialog deliver its Callback, onConfirmed, to this
                // fragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), null);
            }

        }

        if (fragment != null) {
            activity.showFragment(fragment, tag);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        GameRecord record = GameRecordStore.getInstance(activity).getRecord();
        // Continue is shown only when a saved record exists and its hasOwner() is false; a missing
        // record or one with an owner hides it.
        continueButton.setVisibility((record != null && !record.hasOwner())
                ? View.VISIBLE : View.GONE);

        // getDefaultAdapter returns null on devices without Bluetooth. The button is hidden then,
        // so onConfirmed is never reached with a null adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothButton.setVisibility((bluetoothAdapter != null)
                ? View.VISIBLE : View.GONE);

        // Both helpers are built with this fragment, and onConfirmed needs them; it can only be
        // reached from a click, after this point.
        scanPermission = new ScanPermission(this);
        discoverablePermission = new DiscoverablePermission(this);
    }
}
