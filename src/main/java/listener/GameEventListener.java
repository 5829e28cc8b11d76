package listener;

import game.model.GameSummary;

/** Receives the messages that a ChatHandler delivers, with the sender's name filled in. */
public interface GameEventListener {
    /**
     * The message's turnStatus holds its send time, as read by MessageFormatter.
     */
    void onMessageReceived(GameSummary message);
}
