package tracking;

import java.util.HashSet;
import java.util.Set;

/** Remembers which positions of the chat message list the user has seen. */
public class MoveSeenTracker {

    private static MoveSeenTracker instance;
    /**
     * Keys are list positions, so they hold only for one game's list. clear resets them for the
     * next game.
     */
    private final Set<Integer> seen = new HashSet<>();

    private MoveSeenTracker() {
    }

    /**
     * Synchronized, so two threads never create two trackers.
     */
    public static synchronized MoveSeenTracker getInstance() {
        if (instance == null) {
            instance = new MoveSeenTracker();
        }
        return instance;
    }

    public synchronized void markSeen(int position) {
        seen.add(position);
    }

    public synchronized boolean isSeen(int position) {
        return seen.contains(position);
    }

    /** Forgets every position, for a new game whose message list starts empty. */
    public synchronized void clear() {
        seen.clear();
    }
}
