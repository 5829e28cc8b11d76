/*
 * Hosts every screen in a single activity. onCreate installs a ConnectionErrorHandler on the main
 * thread, ties the requested orientation to ScreenLock and, on a fresh start, shows the Bluetooth
 * menu. showFragment swaps screens and pushes each onto the back stack under its tag. Keys go
 * first to the fragment tagged g while it is on top, back at the last entry finishes the activity,
 * and onStop saves each of the six stores.
 */
package com.imdev.balda;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.fragments.BluetoothMenuFragment;
import data.store.AuthorizationStore;
import data.store.GameRecordStore;
import data.store.GameSettingsStore;
import data.store.MoveTimeStore;
import data.store.MovesStore;
import data.store.UserNamesStore;
import launch.ConnectionErrorHandler;
import res.AnimIds;
import res.LayoutIds;
import res.ViewIds;
import screen.ScreenLock;

/**
 * Hosts every screen in one container; the entry menu stays at the bottom of the back stack under
 * "g_t_s".
 */
public class MainActivity extends AppCompatActivity {

    /** The running game ("g") sees the keys first while it is the top screen. */
    public interface GameCallbacks {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);

        Thread thread = Thread.currentThread();
        // The check keeps a recreated activity from wrapping an already installed handler again,
        // which would chain handlers.
        if (!(thread.getUncaughtExceptionHandler() instanceof ConnectionErrorHandler)) {
            thread.setUncaughtExceptionHandler(
                    new ConnectionErrorHandler(thread.getUncaughtExceptionHandler()));
        }
        ScreenLock.getInstance().setListener(new ScreenLock.Listener() {
            @Override
            public void onLockChanged(boolean locked) {
                // Locked pins the current orientation; unlocked lets the system choose again.
                setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });

        // On recreation the fragment manager restores the back stack, so adding the menu again
        // would duplicate it.
        if (savedInstanceState == null) {
            showFragment(new BluetoothMenuFragment(), "g_t_s");
        }
    }

    public void showFragment(Fragment fragment, String tag) {
        // The back stack entry name equals the tag, which onKeyDown relies on to recognise the
        // game screen.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
                .replace(ViewIds.fragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        // Only the top back stack entry counts, so a game covered by another screen gets no keys.
        if (count > 0 && "g".equals(manager.getBackStackEntryAt(count - 1).getName())) {
            Fragment game = manager.findFragmentByTag("g");
            // Keys the game leaves unhandled fall through to the activity's default handling.
            if (game instanceof GameCallbacks && ((GameCallbacks) game).onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The entry menu is the last screen: back leaves the app instead of emptying the container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved on every stop, because Android may end the process after onStop without further
        // callbacks.
        AuthorizationStore.getInstance(this).save();
        GameRecordStore.getInstance(this).save();
        GameSettingsStore.getInstance(this).save();
        MoveTimeStore.getInstance(this).save();
        MovesStore.getInstance(this).save();
        UserNamesStore.getInstance(this).save();
    }
}
