/*
 * Keeps one lazily made set of lock tags for the process. After each change it tells the single
 * listener whether any tag is held. Setting the listener also reports the current state to it at
 * once.
 */
package screen;

import java.util.HashSet;
import java.util.Set;

/** Holds the screen in its orientation while any tag has it locked; the activity honours it. */
public class ScreenLock {
    public interface Listener {
        void onLockChanged(boolean locked);
    }

    private static ScreenLock instance;
    /**
     * Being a set, locking one tag twice still needs only one unlock, and unlocking an unknown tag
     * changes nothing.
     */
    private final Set<String> tags = new HashSet<>();
    private Listener listener;

    public static ScreenLock getInstance() {
        if (instance == null) {
            instance = new ScreenLock();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        notifyListener();
    }

    public void lock(String tag) {
        tags.add(tag);
        notifyListener();
    }

    public void unlock(String tag) {
        tags.remove(tag);
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onLockChanged(!tags.isEmpty());
        }
    }
}
