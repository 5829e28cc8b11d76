/*
 * Helpers that drive MainActivity under Robolectric's paused main looper. newProcess clears
 * singleton state so a later start behaves like a fresh launch. start creates the activity, and
 * each user action is followed by idle, which runs the main-thread work the action posted. waitFor
 * keeps draining the looper while work on other threads catches up.
 */
package testing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.imdev.balda.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as a user would, under Robolectric's paused main looper. */
public final class App {
    // The classes that keep the app's singletons: a new process starts them anew, reading the
    // stores' files again.
    private static final String[] SINGLETONS = {"data.store.AuthorizationStore",
            "data.store.GameRecordStore", "data.store.GameSettingsStore", "data.store.MoveTimeStore",
            "data.store.MovesStore", "data.store.UserNamesStore", "data.store.DictionaryStore",
            "data.store.WordDictionary", "data.store.WordIndex", "data.store.AvatarCache",
            "holders.MovesHolder", "holders.BluetoothHolder", "tracking.MoveSeenTracker",
            "screen.ScreenLock", "xmpp.ConnectionHolder", "events.EventBus",
            "network.ConnectionStatus", "persistence.DatabaseHelperBase"};

    private App() {
    }

    public static void newProcess() throws Exception {
        for (String name : SINGLETONS) {
            // Class.forName also loads and initialises the class if no earlier code has done so.
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static finals are skipped because reflection cannot set them even after
                // setAccessible; only the mutable statics are reset to null.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // setup takes the activity through create, start and resume, but work it posts stays
        // queued on the paused looper until this idle runs it.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds: loaders and network work on other threads.
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled on the test thread for up to 20 seconds, about every 20 ms; fail
        // ends the wait by throwing an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    public static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // performClick calls the listener synchronously; idle then runs whatever it posted to the
        // main looper.
        view.performClick();
        idle();
    }

    public static Fragment fragment(MainActivity activity, String tag) {
        // Null when no fragment with that tag is added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
