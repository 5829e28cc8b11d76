package chat;

import game.model.GameSummary;
import listener.GameEventListener;
import listener.GameListener;
import messaging.InviteResultListener;

/** Carries GameSummary messages to the other player and delivers those that come back. */
public interface ChatHandler {
    // Sends to summary's target user; with requestReceipt the delivery receipt reaches the
    // result listener. Returns the message id.
    String send(GameSummary summary, boolean requestReceipt);

    /**
     * Both implementations add a listener only once and drop all listeners on close.
     */
    void addListener(GameEventListener listener);

    void removeListener(GameEventListener listener);

    /**
     * The game listener hears of a lost link or a departed opponent.
     */
    void setListener(GameListener listener);

    void setResultListener(InviteResultListener listener);

    void close();
}
