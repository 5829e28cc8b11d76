package events;

import java.util.ArrayList;
import java.util.List;

/** Keeps the objects registered with it reachable for the life of the app. */
public class EventBus {

    private static EventBus instance;
    private final List<Object> subscribers = new ArrayList<>();

    private EventBus() {
    }

    /**
     * The instance is created lazily on first use and guarded by the class lock.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(Object subscriber) {
        // A subscriber already present by equals is not added twice. The list only grows.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }
}
