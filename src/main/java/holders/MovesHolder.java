package holders;

import java.util.ArrayList;
import java.util.List;

/** The in-game chat messages, kept while the chat screen is closed. */
public class MovesHolder {

    private static MovesHolder instance;
    private final List messages = new ArrayList();

    private MovesHolder() {
    }

    /**
     * Created lazily under the class lock.
     */
    public static synchronized MovesHolder getInstance() {
        if (instance == null) {
            instance = new MovesHolder();
        }
        return instance;
    }

    /**
     * Returns the list itself, not a copy. Callers change it directly, and it has no lock of its
     * own.
     */
    public List getMessages() {
        return messages;
    }
}
